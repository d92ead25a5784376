package kd.bos.algo;

/**
 * Stand-in for the host's grouping in progress; finish() gives the grouped data set.
 */
public class GroupbyDataSet {
    private final DataSet result;

    GroupbyDataSet(DataSet result) {
        this.result = result;
    }

    public DataSet finish() {
        return result;
    }
}
