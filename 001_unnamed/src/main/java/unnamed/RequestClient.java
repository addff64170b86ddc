package unnamed;

/**
 * A client whose requests report how much of a response has been read.
 */
public interface RequestClient {
    void onSampleRead(int bytes);
}
