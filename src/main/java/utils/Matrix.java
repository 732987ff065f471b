/*
 * Holds a dense row-major grid of doubles with its row and column counts, and offers element
 * access, conversion to and from flat arrays, element-wise and matrix arithmetic, and summary
 * statistics. Each arithmetic operation builds a new matrix with the rows-by-columns constructor
 * and fills it through setValue, so operands are left unchanged. Many operations come in pairs: a
 * static form taking both operands, and an instance form that passes this as the first one.
 * Operations that pair elements by position call checkSameDimension first. Scalar operations
 * accept any shape.
 */
package utils;

import java.util.Arrays;

/**
 * Matrix class for all the matrix operation
 */
public class Matrix {

    /**
     * Together with rows, records the shape of data; nothing after construction changes either
     * count.
     */
    private int columns;
    private int rows;
    private double[][] data;

    /**
     * Java fills the new array with zeros, so the matrix starts as all 0.0.
     */
    public Matrix(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        data = new double[rows][columns];
    }

    public Matrix(int rows, int columns, double value) {
        this(rows, columns);
        for (int i=0 ; i<rows ; i++)
            for (int j=0 ; j<columns ; j++)
                data[i][j] = value;
    }

    /**
     * Keeps the caller's array itself rather than a copy, so later writes to it show through this
     * matrix. An empty outer array fails on data[0] with ArrayIndexOutOfBoundsException, and rows
     * of unequal length throw IllegalArgumentException.
     */
    public Matrix(double[][] data) {
        rows = data.length;
        columns = data[0].length;
        for (int i=0 ; i<rows ; i++)
            if (data[i].length != columns)
                throw new IllegalArgumentException("All rows must have the same length.");
        this.data = data;
    }

    /**
     * Shares the other matrix's data array, so a setValue on either one is seen by both.
     */
    public Matrix(Matrix matrix){
        columns = matrix.columns;
        rows = matrix.rows;
        data = matrix.data;
    }

    /**
     * Rebuilds a row-major flat array: 6 values with 3 columns give 2 rows. Seven values with 3
     * columns give rows = 2, and 2*3 != 7 throws. Zero columns give zero rows, which passes only
     * for an empty array.
     */
    public Matrix(double[] matrixArray, int columns) {
        this.columns = columns;
        this.rows = (columns != 0 ? matrixArray.length/columns : 0);
        if ((columns * rows) != matrixArray.length)
            throw new IllegalArgumentException("Array length must be a multiple of columns.");

        data = new double[rows][columns];
        for (int i=0 ; i<rows ; i++)
            for (int j=0 ; j<columns ; j++)
                data[i][j] = matrixArray[i*columns+j];
    }

    /**
     * No bounds check beyond Java's own array indexing, which throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setValue(int row, int column, double value) {
        data[row][column] = value;
    }

    public double getValue(int row, int column) {
        return data[row][column];
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    /**
     * Flattens row by row, so a 2x3 matrix gives r0c0, r0c1, r0c2, r1c0, r1c1, r1c2, and new
     * Matrix(result, 3) rebuilds the same shape.
     */
    public double[] getArrayMatrix() {
        double[] dataArray = new double[columns*rows];
        int count = 0;
        for (int i=0 ; i<rows ; i++)
            for (int j=0 ; j<columns ; j++)
                dataArray[count++] = data[i][j];
        return dataArray;
    }

    public double[] getColumnArray(int index) {
        if (index >= columns | index < 0)
            throw new IllegalArgumentException("Index must be inside matrix boundaries");
        double col[] = new double[rows];
        for (int i=0 ; i<rows ; i++)
            col[i] = data[i][index];
        return col;
    }

    /**
     * The cast truncates toward zero and then keeps the low 8 bits: 12.9 becomes 12, and 300.0
     * becomes 44.
     */
    public byte[] getByteColumnArray(int index) {
        if (index >= columns | index < 0)
            throw new IllegalArgumentException("Index must be inside matrix boundaries");
        byte col[] = new byte[rows];
        for (int i=0 ; i<rows ; i++)
            col[i] = (byte) data[i][index];
        return col;
    }

    public double[] getRowArray(int index) {
        if (index >= rows | index < 0)
            throw new IllegalArgumentException("Index must be inside matrix boundaries");
        double row[] = new double[columns];
        for (int i=0 ; i<columns ; i++)
            row[i] = data[index][i];
        return row;
    }

    /**
     * Returns the live internal array, so writes to it change this matrix.
     */
    public double[][] matrixToArray() {
        return data;
    }

    /**
     * The result is columns-by-rows, with entry (i, j) taken from data[j][i]; a 2x3 matrix gives a
     * 3x2 one.
     */
    public Matrix transpose() {
        Matrix mat = new Matrix(columns, rows);
        for (int i=0 ; i<mat.getRows() ; i++)
            for (int j=0 ; j<mat.getColumns() ; j++)
                mat.setValue(i, j, data[j][i]);

        return mat;
    }

    //Add two matrix
    public Matrix add(Matrix matrix) {
        return add(this, matrix);
    }
    public static Matrix add(Matrix matA, Matrix matB){
        checkSameDimension(matA, matB);
        int col=matA.getColumns();
        int row=matA.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matA.getValue(i,j)+matB.getValue(i,j));

        return mat;
    }

    public Matrix subs(Matrix matrix){
        return subs(this, matrix);
    }
    /**
     * Subtracts by adding B scaled by -1; the dimension check happens inside add.
     */
    public static Matrix subs(Matrix matA, Matrix matB) {
        return add(matA, scalarMultiply(matB, -1));
    }

    public Matrix absSubs(Matrix matrix){
        return absSubs(this, matrix);
    }
    /**
     * Each entry is the absolute difference |A - B|, for example 2 and 5 give 3 either way round.
     */
    public static Matrix absSubs(Matrix matA, Matrix matB){
        checkSameDimension(matA, matB);
        int col=matA.getColumns();
        int row=matA.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, Math.abs(matA.getValue(i,j) - matB.getValue(i,j)));

        return mat;
    }

    public Matrix addScalar(double scalar){
        return addScalar(this, scalar);
    }
    /**
     * No dimension check is needed, because only one matrix is read.
     */
    public static Matrix addScalar(Matrix matrix, double scalar){
        int col=matrix.getColumns();
        int row=matrix.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matrix.getValue(i,j) + scalar);

        return mat;
    }

    public Matrix subsScalar(double scalar){
        return subsScalar(this, scalar);
    }
    public static Matrix subsScalar(Matrix matrix, double scalar){
        int col=matrix.getColumns();
        int row=matrix.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matrix.getValue(i,j) - scalar);

        return mat;
    }

    public Matrix scalarMultiply(double scalar){
        return scalarMultiply(this, scalar);
    }
    public static Matrix scalarMultiply(Matrix matrix, double scalar){
        int col=matrix.getColumns();
        int row=matrix.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matrix.getValue(i,j) * scalar);

        return mat;
    }

    /**
     * Divides by multiplying by the reciprocal. A scalar of 0 gives Infinity, so non-zero entries
     * become ±Infinity and zero entries become NaN.
     */
    public static Matrix scalarDivide(Matrix matrix, double scalar){
        return scalarMultiply(matrix,Math.pow(scalar,-1.0));
    }

    /**
     * Standard row-by-column product: a 2x3 times a 3x2 gives a 2x2, and each cell sums colA
     * products.
     */
    public static Matrix multiply(Matrix matA, Matrix matB){
        int colA=matA.getColumns();
        int rowA=matA.getRows();
        int colB=matB.getColumns();
        int rowB=matB.getRows();
        double rTemp =0.0;

        if(colA != rowB) throw new IllegalArgumentException("Marix A colums must be the same with matrix B rows");

        Matrix mat = new Matrix(rowA,colB);

        for (int i=0; i<rowA;i++){
            for(int j=0;j<colB;j++){
                for (int k=0;k<colA;k++) {

                    rTemp += matA.getValue(i, k) * matB.getValue(k, j);
                }
                mat.setValue(i,j,rTemp);
                // Resetting here keeps one cell's sum from carrying into the next.
                rTemp =0.0;
            }
        }

        return mat;
    }

    /**
     * A zero entry becomes ±Infinity under double division rather than throwing.
     */
    public Matrix elementInverse() {
        Matrix out = new Matrix(rows, columns);
        for (int i = 0; i < rows ; i++)
            for (int j=0 ; j<columns ; j++)
                out.setValue(i, j, 1.0 / data[i][j]);
        return out;
    }

    public static Matrix elementMultiply(Matrix matA, Matrix matB){
        checkSameDimension(matA, matB);
        int col=matA.getColumns();
        int row=matA.getRows();
        Matrix mat= new Matrix(row, col);
        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matA.getValue(i,j)*matB.getValue(i,j));

        return mat;
    }

    public Matrix elementMultiply(Matrix mat){
        return elementMultiply(this,mat);
    }

    public static Matrix elementDivide(Matrix matA, Matrix matB){
        checkSameDimension(matA, matB);
        int col=matA.getColumns();
        int row=matA.getRows();

        Matrix mat = new Matrix(row, col);

        for (int i=0 ; i<row ; i++)
            for (int j=0 ; j<col ; j++)
                mat.setValue(i, j, matA.getValue(i,j)/matB.getValue(i,j));

        return mat;
    }

    /**
     * Takes the median of each row, then the median of those row medians. Even counts average the
     * two middle values: rows {3,1,2} and {6,4,5} give 2 and 5, then (2+5)/2 = 3.5.
     */
    public double median() {
        double tempArray[] = new double[columns];
        double oneDim[] = new double[rows];
        for (int i=0 ; i<rows ; i++) {
            tempArray = getRowArray(i);
            Arrays.sort(tempArray);
            if (columns % 2 == 0)
                oneDim[i] = (tempArray[columns / 2] + tempArray[(columns / 2) - 1]) / 2.0;
            else
                oneDim[i] = tempArray[(columns / 2)];
        }
        Arrays.sort(oneDim);
        int s = oneDim.length;
        double med = 0.0;
        if (s % 2 == 0)
            med = (oneDim[s / 2] + oneDim[(s / 2) - 1]) / 2.0;
        else
            med = oneDim[s / 2];
        return med;
    }

    public double media() {
        double sum = 0.0;
        for (int i=0 ; i<rows ; i++)
            for (int j=0 ; j<columns ; j++)
                sum += this.getValue(i, j);
        // An empty matrix gives 0/0, which is NaN.
        return sum / (columns * rows);
    }

    /**
     * Computes the sample variance (n-1) of each column, then the sample variance of those column
     * variances across columns.
     */
    public double variace2D() {
        double tempVariance[] = new double[columns];
        double col[] = new double[rows];
        double temp = 0.0;
        double mean = 0.0;

        for (int i=0 ; i<columns ; i++) {
            temp = 0.0;
            col = getColumnArray(i);
            mean = average(col);
            for(int j=0; j<rows ; j++) {
                temp += Math.pow(col[j]-mean, 2.0);
            }
            tempVariance[i] = temp / (rows - 1);
        }

        temp = 0.0;
        mean = average(tempVariance);
        for(int k=0; k<tempVariance.length ; k++) {
            temp += Math.pow(tempVariance[k]-mean, 2.0);
        }

        return temp / (columns - 1);
    }

    public double standardDeviation() {
        double[] array = getArrayMatrix();
        double temp = 0.0;
        double mean = average(array);
        for(int i=0 ; i<array.length ; i++) {
            temp += Math.pow(array[i] - mean, 2.0);
        }
        // Divides by n-1, so this is the sample standard deviation over all entries together.
        double variance = temp / (array.length - 1);
        return Math.sqrt(variance);
    }

    public Matrix absolutValue() {
        Matrix out = new Matrix(rows, columns);
        for (int i=0 ; i<rows ; i++)
            for (int j=0 ; j<columns ; j++)
                out.setValue(i, j, Math.abs(data[i][j]));
        return out;
    }

    /**
     * Flag 0 repeats the vector as each of size rows; any other flag repeats it down each of size
     * columns. For example, {1,2} with size 3 and flag 0 gives three rows of 1, 2, while any other
     * flag gives a 2x3 with rows 1,1,1 and 2,2,2.
     */
    public static Matrix mesh(double[] vector, int size, int flag){
        if(flag==0) {
            Matrix meshGrid = new Matrix(size, vector.length);
            for (int i = 0; i < meshGrid.rows; i++)
                for (int j = 0; j < meshGrid.columns; j++)
                    meshGrid.setValue(i, j, vector[j]);
            return meshGrid;
        }
        else {
            Matrix meshGrid = new Matrix(vector.length,size);
            for (int i = 0; i < meshGrid.rows; i++)
                for (int j = 0; j < meshGrid.columns; j++)
                    meshGrid.setValue(i, j, vector[i]);
            return meshGrid;
        }
    }

    /**
     * Evenly spaced values from x1 to x2 inclusive: linspace(0, 10, 5) gives step 2.5 and 0, 2.5,
     * 5, 7.5, 10. With n = 1 only x1 is set; n = 0 throws on y[0].
     */
    public static double[] linspace(int x1, int x2, int n){
        double[] y = new double[n];

        double step = (x2 - x1) / (n - 1.0);
        y[0] = x1;
        for(int i=1;i<n;i++){
            y[i]=x1 + i*step;
        }
        return y;
    }

    public Matrix exp(){
        Matrix mat = new Matrix(rows,columns);
        for (int i=0; i<rows;i++) {
            for(int j=0;j<columns;j++) {
                mat.setValue(i,j,Math.exp(this.getValue(i,j)));
            }
        }
        return mat;
    }

    @Override
    public String toString() {
        // Each value is followed by a tab, including the last in a row, and each row ends with a
        // newline.
        String out = "";
        for (int i=0 ; i<data.length ; i++) {
            for (int j=0 ; j<data[i].length ; j++) {
                out += data[i][j] + "\t";
            }
            out += "\n";
        }
        return out;
    }

    /**
     * Shared guard for add, absSubs, elementMultiply and elementDivide; subs reaches it through
     * add.
     */
    private static void checkSameDimension(Matrix matA, Matrix matB){
        if (matA.getColumns() != matB.getColumns() || matA.getRows() != matB.getRows())
            throw new IllegalArgumentException("Marix dimensions must be the same");
    }

    /**
     * An empty array gives 0/0, which is NaN.
     */
    private static double average(double[] array) {
        double temp = 0.0;
        for(int i=0 ; i<array.length ; i++)
            temp += array[i];
        return temp / array.length;
    }

}
