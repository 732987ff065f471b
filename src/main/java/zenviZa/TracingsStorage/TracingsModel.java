package zenviZa.TracingsStorage;

import java.io.Serializable;

/**
 * This DTO (Data transfer object) works like a container to store and tranfer
 * sabe data to disk
 */
public class TracingsModel implements Serializable {

    /**
     * The array is stored and returned by reference, so a caller's changes to it show through
     * here.
     */
    private NeuriteStorageModel[] neurites;

    public TracingsModel( NeuriteStorageModel[] model){
            neurites = model;
    }

    public NeuriteStorageModel[] getNeurites() {
        return neurites;
    }

    public void setNeurites(NeuriteStorageModel[] neurites) {
        this.neurites = neurites;
    }

}
