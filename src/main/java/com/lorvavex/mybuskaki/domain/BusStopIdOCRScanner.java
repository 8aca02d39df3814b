/*
 * Reads bus stop IDs from the back camera with ML Kit text recognition. start binds a preview and
 * an RGBA image-analysis use case that share the PreviewView's viewport, with this object as the
 * analyzer on the main thread. analyze turns each frame into a cropped bitmap, and processImage
 * records the first recognised word that DataMall knows as a bus stop. The same ID must be seen
 * MATCH_THRESHOLD times before onBusStopIdDetected fires, and any failure sets errorOccurred,
 * which halts analysis and leads to onError. All matching state lives in fields that start resets,
 * and stop unbinds the camera.
 */
package com.lorvavex.mybuskaki.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.core.ViewPort;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.lorvavex.mybuskaki.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

public class BusStopIdOCRScanner implements ImageAnalysis.Analyzer {
    /**
     * Requested analysis size in portrait orientation; CameraX may pick a nearby supported
     * resolution.
     */
    private static final int ANALYSIS_IMAGE_WIDTH = 1080;
    private static final int ANALYSIS_IMAGE_HEIGHT = 1920;

    /**
     * A different ID resets the count to one, while frames where nothing is found leave it
     * unchanged. So the reads 12345, nothing, 12345, 12345 trigger detection on the fourth frame.
     */
    private static final int MATCH_THRESHOLD = 3;   // number of times busStopID should be matched before returning result

    /**
     * Both callbacks run on the main thread, where the analyzer and the task listeners execute.
     */
    public interface OnBusStopIdDetectedListener {
        void onBusStopIdDetected(String busStopID);
        void onError();
    }

    private final Context context;
    private final PreviewView previewView;
    private final LifecycleOwner lifecycleOwner;
    private final OnBusStopIdDetectedListener listener;
    private final TextRecognizer recognizer;
    private String busStopId;       // most recently matched bus stop id
    private String detectedBusStopId;  // bus stop ID to be matched on next iteration
    private int matchedCount;       // how many times busStopID has been matched
    private ProcessCameraProvider cameraProvider;
    /**
     * Set by any failure; while it is true, analyze ignores frames, and only start clears it.
     */
    private boolean errorOccurred;

    public BusStopIdOCRScanner(Context context, PreviewView previewView, LifecycleOwner lifecycleOwner, OnBusStopIdDetectedListener listener) {
        this.context = context;
        this.previewView = previewView;
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;

        recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        busStopId = null;
        detectedBusStopId = null;
        matchedCount = 0;
        cameraProvider = null;
        errorOccurred = false;
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        // continue processing unless error has occurred, or if we got MATCH_THRESHOLD identical results
        if (errorOccurred) { return; }
        // Once the threshold is reached, later frames are skipped until start resets the counters.
        if (busStopId != null && matchedCount >= MATCH_THRESHOLD) { return; }

        try {
            Image image = imageProxy.getImage();
            Rect cropRect = imageProxy.getCropRect();
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer buffer = planes[0].getBuffer();
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Counts the extra bytes at the end of each row. Dividing by the 4-byte RGBA pixel
                // stride widens the bitmap so that copyPixelsFromBuffer fills whole rows. For
                // example, width 1080 with a row stride of 4352 gives 32 bytes, or 8 extra pixels.
                int rowPadding = rowStride - pixelStride * image.getWidth();

                Bitmap bitmap = Bitmap.createBitmap(image.getWidth() + rowPadding / pixelStride,
                        image.getHeight(), Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                // Cropping to cropRect keeps only the region the viewport shows in the preview and
                // drops the padding columns.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                bitmap.recycle();

                // Passing the rotation lets ML Kit read the text upright whatever the sensor
                // orientation.
                InputImage inputImage = InputImage.fromBitmap(newBitmap, imageProxy.getImageInfo().getRotationDegrees());
                Logger.debug("#: analyzing image %d by %d ..", inputImage.getWidth(), inputImage.getHeight());
                // The completion handler reads detectedBusStopId and errorOccurred as set by
                // processImage's success and failure listeners.
                processImage(inputImage).addOnCompleteListener(task -> {
                    if (errorOccurred) {
                        listener.onError();
                        return;
                    }

                    // check if we got something from ML Kit
                    if (detectedBusStopId != null) {
                        Logger.debug("#: busStopId: %s, detectedBusStopId: %s, matchedCount: %d",
                                busStopId, detectedBusStopId, matchedCount);
                        if (busStopId != null && busStopId.equals(detectedBusStopId)) {
                            // check if busStopID is the same as detected bus stop
                            matchedCount += 1;
                        } else {
                            busStopId = detectedBusStopId;
                            matchedCount = 1;
                        }
                        detectedBusStopId = null;
                    }
                    // close image only after processing has completed
                    Logger.debug("#: process image completed, closing image ..");
                    newBitmap.recycle();
                    // With the keep-only-latest strategy, closing the frame only here means the
                    // next frame arrives after recognition finishes, so one frame is in flight at
                    // a time.
                    imageProxy.close();

                    if (busStopId != null && matchedCount >= MATCH_THRESHOLD) {
                        Logger.debug("#: sending bus stop id detected via listener: %s", busStopId);
                        listener.onBusStopIdDetected(busStopId);
                    }
                });
            }
        } catch (Exception e) {
            // Failures raised directly here, such as during bitmap conversion, halt all later
            // analysis.
            errorOccurred = true;
            listener.onError();
            Logger.error(e);
        }
    }

    /**
     * Walks blocks, lines and elements and takes the first trimmed element text that
     * DataMall.existsBusStop accepts. The return ends the whole scan, so at most one ID is
     * recorded per frame. On failure, only errorOccurred is set, and the completion handler in
     * analyze then reports it.
     */
    private Task<Text> processImage(InputImage image) {
        // detect bus stop ID, called on every image frame
        // set detectedBusStopId to non-null if no error and bus stop ID matched
        return recognizer.process(image)
                .addOnSuccessListener(visionText -> {
                    Logger.debug("#: image processed, parsing results ..");
                    for (Text.TextBlock block : visionText.getTextBlocks()) {
                        for (Text.Line line : block.getLines()) {
                            for (Text.Element element : line.getElements()) {
                                String elementText = element.getText().trim();
                                Logger.debug("#: gotten text: %s", elementText);
                                if (DataMall.existsBusStop(context, elementText)) {
                                    Logger.debug("#: found bus stop: %s", elementText);
                                    detectedBusStopId = elementText;
                                    return;
                                }
                            }
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    errorOccurred = true;
                    Logger.debug("#: image processing failed, reason: %s", e.getMessage());
                });
    }

    /**
     * Resets all matching state so one scanner can be started again after stop. Binding happens
     * asynchronously, on the main executor, once the camera provider is ready.
     */
    public void start() {
        cameraProvider = null;
        busStopId = null;
        detectedBusStopId = null;
        matchedCount = 0;
        errorOccurred = false;

        Logger.debug("#: starting camera ..");
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        cameraProviderFuture.addListener(() -> {
            try {
                // bind camera use cases
                cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

                // Sharing the preview's viewport with the analysis use case through the group is
                // what sets each frame's cropRect to the visible area.
                ViewPort viewPort = previewView.getViewPort();

                // RGBA_8888 output puts all pixels in planes[0], which analyze copies straight
                // into an ARGB_8888 bitmap.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(ANALYSIS_IMAGE_WIDTH, ANALYSIS_IMAGE_HEIGHT))
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();
                imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), this);
                UseCaseGroup useCaseGroup = new UseCaseGroup.Builder()
                        .setViewPort(viewPort)
                        .addUseCase(preview)
                        .addUseCase(imageAnalysis)
                        .build();

                // Unbinds anything bound earlier, so a repeated start does not stack use cases.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, useCaseGroup);
            }
            catch (ExecutionException | InterruptedException e) {
                // ignored
            } catch (Exception e) {
                // Failures in getting the provider end setup above without calling the listener;
                // every other setup failure is reported here.
                errorOccurred = true;
                Logger.error(e);
                listener.onError();
            }
        }, ContextCompat.getMainExecutor(context));
    }

    /**
     * Does nothing if start never obtained a provider or if stop already ran.
     */
    public void stop() {
        Logger.debug("#: stop camera requested");
        if (cameraProvider != null) {
            Logger.debug("#: stopping camera ..");
            try {
                cameraProvider.unbindAll();
            } catch (Exception e) {
                Logger.error(e);
            }
            cameraProvider = null;
        }
    }

    /**
     * True only when Google Play services reports SUCCESS for this context.
     */
    public static boolean isOCRServiceAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context) == ConnectionResult.SUCCESS;
    }
}
