package pl.oblevia.angrytalkingmonkey.scaleandcrop;

/**
 * Callbacks of ScaleAndCropTask, made on the main thread.
 */
public interface ScaleAndCropTaskInterface {

    void scaleAndCropFinished(Boolean result);

    void scaleAndCropError(String message);

    void scaleAndCropProgress(Integer integer);
}
