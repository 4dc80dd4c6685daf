/*
 * Shows a draggable video overlay above other apps, sized from an aspect ratio and the current
 * screen, with tap-to-toggle controls, a double-tap resize between a large and a small size, and
 * snapping to the side edges. onStartCommand reads the intent extras and calls addOverlayWindow,
 * which computes size and position (optionally from saved preferences), inflates the layout,
 * creates a SurfaceView or TextureView, and wires the touch listener and buttons. Outside callers
 * reach the window through setPausedAsync, setProgressAsync and
 * updateWindowConfig/updateWindowConfigAt, which post onto the main-looper handler so that view
 * changes happen on the main thread. The touch listener, the animators and the config updates all
 * mutate the same layoutParams, baseWidth/baseHeight and smallMode state. Events go out through
 * the FloatingWindowHelper singleton, and a StopReceiver registered when the app is relaunched
 * lets a broadcast stop the service.
 */
package com.volcengine.VolcApiEngine.pip;

import res.R;

import logging.Logger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

/**
 * Lifecycle order: onCreate builds the handler and attaches to the helper, onStartCommand builds
 * the window, and onDestroy drops pending callbacks, the receiver and the window before it
 * notifies the helper.
 */
public class FloatingWindowService extends Service {

    private static final String TAG = "FloatingWindowService";
    private static final Logger LOGGER = Logger.getInstance();
    /**
     * Assigned in addOverlayWindow and null until then; postWindowConfigUpdate checks it before
     * posting any resize.
     */
    private WindowManager windowManager;
    /**
     * Inflated root that is added to the window manager; it stays null when the overlay permission
     * is missing, so onDestroy and the config path skip it.
     */
    private View windowRoot;

    /**
     * One LayoutParams instance that is mutated in place by dragging, snapping, the double-tap
     * animation and config updates, then pushed with updateViewLayout; because gravity is
     * START|TOP, x and y are pixel offsets from the top-left of the screen.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * Whichever of surfaceView or textureView was created; handed to the helper in onStartCommand
     * and resized together with the window.
     */
    private View videoView;

    /**
     * Set only when view_type is not 1; textureView stays null in that case.
     */
    private SurfaceView surfaceView;

    /**
     * Set only when view_type is 1.
     */
    private TextureView textureView;
    private View playButton;
    private View pauseButton;
    private View controlsContainer;
    private ProgressBar progressBar;
    private View closeButton;
    private View newWindowButton;

    /**
     * Main-looper handler: the hide timer, the delayed relaunch and all the *Async entry points
     * run through it, so their state changes are serialized on the main thread.
     */
    private Handler handler;

    /**
     * Delayed relaunch check from scheduleLaunch; kept so that a newer schedule or onDestroy can
     * remove it.
     */
    private Runnable pendingLaunch;

    /**
     * Created once in onCreate so that removeCallbacks always targets the same instance that
     * postDelayed queued.
     */
    private Runnable hideControlsRunnable;

    private FloatingWindowHelper helper;

    /**
     * Non-null exactly while registered; registerStopReceiver and unregisterStopReceiver use it as
     * the registered flag.
     */
    private StopReceiver stopReceiver;

    /**
     * Latest playback state pushed in through setPausedAsync; it decides which of play/pause is
     * shown.
     */
    private boolean paused = false;
    /**
     * Raw progress and total from setProgressAsync; converted to a percentage in
     * updateProgressBar.
     */
    private int progress = 0;
    private int total = 0;

    // Full (non-small) window size for the current aspect ratio
    private int baseWidth = 0;
    private int baseHeight = 0;

    // Whether the buttons are currently laid out for the small window
    private boolean smallMode = false;

    /**
     * Counts relaunch retries after the new-window button; retryLaunch allows at most one before
     * it resets to 0.
     */
    private int launchRetries = 0;

    /**
     * Tracks whether the controls are shown; toggleControls and the touch listener read it to
     * decide whether to hide, show or reschedule the hide.
     */
    private boolean controlsVisible = false;

    /**
     * Rounds dp times the display density, e.g. 20dp at density 2.75 gives 55px; every button size
     * in applyButtonLayout is converted separately.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // Reads a static int constant of Context by name via reflection
    private Integer getContextIntConstant(String name) {
        // Looks the constant up by reflection and returns null when the field is absent or not an
        // Integer, so the caller can fall back to its own value.
        try {
            java.lang.reflect.Field f = Context.class.getField(name);
            Object v = f.get(null);
            if (v instanceof Integer)
                return (Integer) v;
        } catch (NoSuchFieldException | IllegalAccessException ignore) {
        }
        return null;
    }

    public View getVideoView() {
        return videoView;
    }

    /**
     * Returns null before addOverlayWindow has set layoutParams. Otherwise the array is x, y,
     * width, height, the ratio as float bits (read back with Float.intBitsToFloat), and 1 when the
     * width is below the full width. Example: base 1040x585 gives the bits of about 1.7778; a
     * 520px-wide window gives small = 1. The ratio is 0 when no base size is set.
     */
    public int[] getWindowState() {
        WindowManager.LayoutParams params = layoutParams;
        if (params == null) {
            return null;
        }
        float ratio = baseWidth > 0 && baseHeight > 0 ? (float) baseWidth / baseHeight : 0.0f;
        int small = baseWidth > 0 && params.width < baseWidth ? 1 : 0;
        // The aspect ratio is packed as raw float bits
        return new int[] { params.x, params.y, params.width, params.height, Float.floatToIntBits(ratio), small };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LOGGER.debug("[PIP][%s] onCreate", TAG);
        super.onCreate();

        // Initialize handler for hide controls
        handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after the 3-second delay set in scheduleHideControls.
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        };

        // The helper may be null here; attachService runs before onServiceCreated so the helper
        // already holds this instance when notified.
        helper = FloatingWindowHelper.getInstance();
        if (helper != null) {
            helper.attachService(this);
            helper.onServiceCreated();
        }
    }

    @Override
    public void onDestroy() {
        LOGGER.debug("[PIP][%s] onDestroy", TAG);
        super.onDestroy();

        // unregister StopReceiver
        unregisterStopReceiver();

        // Remove any pending hide controls callbacks
        if (handler != null && hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }

        // Remove pending launch callbacks
        if (handler != null && pendingLaunch != null) {
            handler.removeCallbacks(pendingLaunch);
            pendingLaunch = null;
        }

        // Removal errors are only logged, so onDestroy still reaches helper.onServiceDestroyed.
        if (windowRoot != null) {
            try {
                windowManager.removeView(windowRoot);
            } catch (Exception e) {
                LOGGER.error("[PIP][%s] Error removing view: %s", TAG, e.getMessage());
            }
        }

        helper.onServiceDestroyed();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOGGER.debug("[PIP][%s] onStartCommand", TAG);
        // A sticky restart after the process was killed brings no intent and no owner to show the
        // video for, so the service ends instead of opening an empty window.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // view_type 1 selects a TextureView and any other value a SurfaceView; missing extras
        // default to 16:9 at (300, 300), not small, without remembered state.
        int viewType = intent.getIntExtra("view_type", 0);
        boolean startSmall = intent.getBooleanExtra("start_small", false);
        boolean rememberState = intent.getBooleanExtra("remember_state", false);

        addOverlayWindow(
                intent.getFloatExtra("aspect_ratio", 16f / 9f),
                intent.getIntExtra("x_pos", 300),
                intent.getIntExtra("y_pos", 300),
                viewType,
                startSmall,
                rememberState);

        // Runs after addOverlayWindow, so the helper gets null when the overlay permission or the
        // video container was missing.
        helper.setVideoView(videoView);
        // Returns the base class start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Re-lays the buttons only when the small/full state actually flips, so per-frame calls during
     * the double-tap animation do no work once the state matches; it is skipped while baseWidth is
     * unset.
     */
    private void updateSmallMode() {
        if (baseWidth <= 0)
            return;
        boolean small = layoutParams.width < baseWidth;
        if (small != smallMode) {
            applyButtonLayout(small);
        }
    }

    /**
     * On API 30 and later it uses the bounds of the current window metrics; on older devices it
     * uses the default display metrics. Returns {width, height} in pixels.
     */
    private int[] measureScreen() {
        int screenWidth;
        int screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
        return new int[] { screenWidth, screenHeight };
    }

    /**
     * Picks the full window size in four cases: video taller or wider than 1:1, on a portrait or
     * landscape screen, then shrinks to fit the max box. Examples with margins applied: portrait
     * 1040x2320 and 16:9 gives 1040x585; landscape 2360x1000 and 16:9 gives 888x500 from half the
     * height; portrait with 0.5625 gives 520x924 from half the width; landscape with 0.5625 gives
     * 562x1000.
     */
    private int[] computeWindowSize(float aspectRatio, int maxWidth, int maxHeight, boolean isPortrait) {
        int windowWidth = maxWidth;
        int windowHeight = maxHeight;

        LOGGER.debug("[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b", TAG, aspectRatio,
                isPortrait);

        // A ratio below 1 means a video taller than it is wide; exactly 1 goes to the wide branch.
        if (aspectRatio < 1.0f) {
            if (!isPortrait) {
                windowWidth = (int) (maxHeight * aspectRatio);
                windowHeight = maxHeight;
                // Caps the width at the available width and derives the height again, so the ratio
                // is kept after the cap.
                if (windowWidth > maxWidth) {
                    windowWidth = maxWidth;
                    windowHeight = (int) (windowWidth / aspectRatio);
                }
            } else {
                windowWidth = maxWidth / 2;
                windowHeight = (int) (windowWidth / aspectRatio);
                if (windowHeight > maxHeight) {
                    windowHeight = maxHeight;
                    windowWidth = (int) (windowHeight * aspectRatio);
                }
            }
        } else {
            if (!isPortrait) {
                windowHeight = maxHeight / 2;
                windowWidth = (int) (windowHeight * aspectRatio);
                if (windowWidth > maxWidth) {
                    windowWidth = maxWidth;
                    windowHeight = (int) (windowWidth / aspectRatio);
                }
            } else {
                windowWidth = maxWidth;
                windowHeight = (int) (windowWidth / aspectRatio);
                if (windowHeight > maxHeight) {
                    windowHeight = maxHeight;
                    windowWidth = (int) (windowHeight * aspectRatio);
                }
            }
        }

        return new int[] { windowWidth, windowHeight };
    }

    private void addOverlayWindow(float aspectRatio, int xPos, int yPos, int viewType, boolean startSmall,
            boolean rememberState) {
        // TYPE_APPLICATION_OVERLAY windows need the draw-over-apps permission, which is checked
        // further down before addView.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        int[] screenSize = measureScreen();
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        // Keeps 20px on each horizontal side and 40px above and below; every later clamp and snap
        // uses the same margins.
        int maxWidth = screenWidth - 40;
        int maxHeight = screenHeight - 80;
        // A square screen counts as landscape.
        boolean isPortrait = screenHeight > screenWidth;

        // When remembering state, the saved startSmall overrides the passed one
        boolean actualStartSmall = startSmall;
        // With rememberState the stored flag replaces the intent value entirely; it defaults to
        // false when nothing was saved.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            actualStartSmall = prefs.getBoolean("saved_start_small", false);
            LOGGER.debug("[PIP][%s] rememberState enabled, using saved startSmall=%b instead of passed startSmall=%b",
                    TAG, actualStartSmall, startSmall);
        }

        // The full size is always computed, because baseWidth/baseHeight must hold it even when
        // the window starts small or restored.
        int[] calculatedSize = computeWindowSize(aspectRatio, maxWidth, maxHeight, isPortrait);
        int windowWidth = calculatedSize[0];
        int windowHeight = calculatedSize[1];

        // Small size per case, e.g. portrait 1040 wide with 16:9 gives half the width, 520x292;
        // landscape with 16:9 takes a quarter of the height.
        if (actualStartSmall) {
            // Small window size, keeping the aspect ratio
            int smallWidth, smallHeight;
            if (aspectRatio < 1.0f) {
                if (!isPortrait) {
                    smallHeight = maxHeight / 2;
                    smallWidth = (int) (smallHeight * aspectRatio);
                } else {
                    smallWidth = maxWidth / 4;
                    smallHeight = (int) (smallWidth / aspectRatio);
                }
            } else {
                if (!isPortrait) {
                    smallHeight = maxHeight / 4;
                    smallWidth = (int) (smallHeight * aspectRatio);
                } else {
                    smallWidth = maxWidth / 2;
                    smallHeight = (int) (smallWidth / aspectRatio);
                }
            }
            // Limit to the maximum size
            if (smallWidth > maxWidth) {
                smallWidth = maxWidth;
                smallHeight = (int) (smallWidth / aspectRatio);
            }
            if (smallHeight > maxHeight) {
                smallHeight = maxHeight;
                smallWidth = (int) (smallHeight * aspectRatio);
            }
            windowWidth = smallWidth;
            windowHeight = smallHeight;
        }

        // Restore the saved window size if the aspect ratio is unchanged
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            int savedWidth = prefs.getInt("saved_width", -1);
            int savedHeight = prefs.getInt("saved_height", -1);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1f);

            // Saved values of -1 mean nothing was stored; a saved size is used only when it was
            // stored for nearly the same ratio.
            if (savedWidth > 0 && savedHeight > 0 && savedAspectRatio > 0) {
                float aspectRatioDiff = Math.abs(savedAspectRatio - aspectRatio);
                // The 0.001 tolerance absorbs float rounding of the stored ratio; a match makes
                // the saved size override both the full and the small size.
                if (aspectRatioDiff < 0.001f) {
                    windowWidth = savedWidth;
                    windowHeight = savedHeight;
                    LOGGER.debug("[PIP][%s] Restored saved window size: width=%d, height=%d", TAG, windowWidth, windowHeight);
                }
            }
        }
        // Math.max(1, ...) keeps the window at least 1px even when the ratio math truncates to 0.
        layoutParams.width = Math.max(1, windowWidth);
        layoutParams.height = Math.max(1, windowHeight);
        // baseWidth always holds the full size, so later checks of width < baseWidth mean the
        // window is in its small state.
        baseWidth = calculatedSize[0];
        baseHeight = calculatedSize[1];

        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", MODE_PRIVATE);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1f);

            // Only a changed ratio takes the edge-keeping path; same ratio or no saved ratio falls
            // through to a plain clamp.
            if (savedAspectRatio > 0 && Math.abs(savedAspectRatio - aspectRatio) > 0.001f) {
                // Aspect ratio changed: keep the window at the edge it was snapped to
                int savedWidth = prefs.getInt("saved_width", -1);
                int savedHeight = prefs.getInt("saved_height", -1);
                int savedX = prefs.getInt("saved_x", -1);

                boolean isAtLeftEdge = false;
                boolean isAtRightEdge = false;

                // Left edge counts when savedX is at most 5px past the 20px margin; right edge
                // when savedX is within 5px of where a saved-width window touches the right
                // margin.
                if (savedWidth > 0 && savedX >= 0) {
                    int leftEdge = 20;
                    int rightEdge = screenWidth - savedWidth - 20;

                    isAtLeftEdge = savedX - leftEdge <= 5;

                    isAtRightEdge = Math.abs(savedX - rightEdge) <= 5;
                }

                if (isAtLeftEdge) {
                    layoutParams.x = 20;
                    LOGGER.debug("[PIP][%s] Aspect ratio changed, window was at left edge, snapping to left: x=%d", TAG,
                            layoutParams.x);
                } else if (isAtRightEdge) {
                    // Uses the new width so the window's right side stays at the margin after the
                    // ratio change.
                    layoutParams.x = screenWidth - layoutParams.width - 20;
                    LOGGER.debug("[PIP][%s] Aspect ratio changed, window was at right edge, snapping to right: x=%d", TAG, layoutParams.x);
                } else {
                    int clampedX = Math.max(20, Math.min(xPos, screenWidth - layoutParams.width - 20));
                    // A changed clamp means the requested x did not fit, so the window goes to
                    // whichever side has the larger gap. Example: screen 1080, width 520, xPos
                    // 700: clamp gives 540, the left gap is 680 and the right gap is -160, so x
                    // becomes 540 at the right.
                    if (clampedX != xPos) {
                        // Snap to the nearer horizontal edge
                        if (xPos - 20 <= screenWidth - 20 - (xPos + layoutParams.width)) {
                            layoutParams.x = 20;
                        } else {
                            layoutParams.x = screenWidth - layoutParams.width - 20;
                        }
                        LOGGER.debug("[PIP][%s] Aspect ratio changed, snapped window to horizontal edge: x=%d", TAG, layoutParams.x);
                    } else {
                        layoutParams.x = xPos;
                    }
                }

                // Clamped to 40px from the top and bottom.
                int clampedY = Math.max(40, Math.min(yPos, screenHeight - layoutParams.height - 40));
                layoutParams.y = clampedY;
            } else {
                // Math.max is applied last, so a window wider than the area between the margins
                // ends up at x = 20.
                layoutParams.x = Math.max(20, Math.min(xPos, screenWidth - layoutParams.width - 20));
                layoutParams.y = Math.max(40, Math.min(yPos, screenHeight - layoutParams.height - 40));
            }
        } else {
            layoutParams.x = Math.max(20, Math.min(xPos, screenWidth - layoutParams.width - 20));
            layoutParams.y = Math.max(40, Math.min(yPos, screenHeight - layoutParams.height - 40));
        }

        // Without the permission the method returns after computing layoutParams, leaving
        // windowRoot, videoView and the buttons null.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }

        // A start while the window is shown replaces that window rather than adding a second one.
        if (windowRoot != null) {
            windowManager.removeView(windowRoot);
        }
        windowRoot = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        windowManager.addView(windowRoot, layoutParams);

        // Rounds the root's corners with a 12dp outline; this is set in a posted runnable that
        // runs after addView has returned.
        final float cornerRadius = 12 * getResources().getDisplayMetrics().density;
        windowRoot.post(new Runnable() {
            @Override
            public void run() {
                windowRoot.setClipToOutline(true);
                windowRoot.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
                    }
                });
            }
        });

        // When the container is absent no video view or touch listener is created, and only the
        // buttons are wired.
        FrameLayout container = windowRoot.findViewById(R.id.video_view_container);
        if (container != null) {
            // Removes any view already using the video_view id, so the newly created one is the
            // only view with it.
            View oldVideo = container.findViewById(R.id.video_view);
            if (oldVideo != null) {
                container.removeView(oldVideo);
            }

            if (viewType == 1) {
                textureView = new TextureView(this);
                textureView.setId(R.id.video_view);
                videoView = textureView;
                LOGGER.debug("[PIP][%s] Created TextureView", TAG);
            } else {
                surfaceView = new SurfaceView(this);
                surfaceView.setId(R.id.video_view);
                videoView = surfaceView;
                try {
                    // Z-order calls that fail only log; the video view is still added.
                    surfaceView.setZOrderOnTop(false);
                    surfaceView.setZOrderMediaOverlay(false);
                } catch (Throwable t) {
                    LOGGER.warn("[PIP][%s] setZOrder calls failed: %s", TAG, t.getMessage());
                }
                LOGGER.debug("[PIP][%s] Created SurfaceView", TAG);
            }

            FrameLayout.LayoutParams videoLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            videoView.setLayoutParams(videoLayoutParams);

            // Clickable and focusable so the view receives the full touch stream that
            // DragTouchListener consumes.
            videoView.setClickable(true);
            videoView.setFocusableInTouchMode(true);
            container.addView(videoView);

            final float layoutCornerRadius = 12 * getResources().getDisplayMetrics().density;
            // One-shot listener: it unregisters itself first, then clips the container to a
            // rounded outline once it has a size; the outline is skipped while the width or height
            // is 0.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    container.setClipChildren(true);
                    container.setClipToPadding(true);
                    container.setClipToOutline(true);

                    container.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            if (view.getWidth() > 0 && view.getHeight() > 0) {
                                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), layoutCornerRadius);
                            }
                        }
                    });

                    container.invalidate();
                    container.requestLayout();
                }
            });

            // Drag, tap and double-tap are handled only on the video view; the buttons get their
            // own click listeners.
            videoView.setOnTouchListener(new DragTouchListener());
        }

        // Get references to UI elements
        playButton = windowRoot.findViewById(R.id.play_button);
        pauseButton = windowRoot.findViewById(R.id.pause_button);
        controlsContainer = windowRoot.findViewById(R.id.controls_container);
        progressBar = windowRoot.findViewById(R.id.progress_bar);
        closeButton = windowRoot.findViewById(R.id.close_button);
        newWindowButton = windowRoot.findViewById(R.id.new_window_button);

        // Initially hide all controls
        hideControls();
        // Sets smallMode to the start state, which updateSmallMode later compares against.
        applyButtonLayout(actualStartSmall);

        // Set up click listeners
        closeButton.setOnClickListener(this::onCloseClicked);
        playButton.setOnClickListener(v -> onPlayClicked(v));
        pauseButton.setOnClickListener(v -> onPauseClicked(v));
        newWindowButton.setOnClickListener(v -> onNewWindowClicked(v));
    }

    /**
     * Shows the matching play/pause button, raises all controls above the video view with
     * bringToFront, then starts the 3-second auto-hide.
     */
    private void showControls() {
        controlsVisible = true;

        LOGGER.debug("[PIP][%s] Showing controls", TAG);

        // Show play or pause button based on current state
        updatePlayPauseVisibility();

        // Show close and new window buttons
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();
        }
        if (newWindowButton != null) {
            newWindowButton.setVisibility(View.VISIBLE);
            newWindowButton.bringToFront();
        }

        // Show progress/control container
        if (controlsContainer != null) {
            controlsContainer.setVisibility(View.VISIBLE);
            controlsContainer.bringToFront();
        }
        if (playButton != null) {
            playButton.bringToFront();
        }
        if (pauseButton != null) {
            pauseButton.bringToFront();
        }

        scheduleHideControls();
    }

    /**
     * Also the body of hideControlsRunnable; it cancels any pending hide so the timer cannot fire
     * again after a manual hide.
     */
    private void hideControls() {
        controlsVisible = false;

        LOGGER.debug("[PIP][%s] Hiding controls", TAG);

        // Hide play/pause buttons directly
        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
        }

        // Hide all controls
        if (controlsContainer != null) {
            controlsContainer.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
        if (newWindowButton != null) {
            newWindowButton.setVisibility(View.GONE);
        }

        // Cancel any pending hide controls callbacks
        cancelHideControls();
    }

    /**
     * Used by a single tap on the video view.
     */
    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void cancelHideControls() {
        if (handler != null && hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }
    }

    /**
     * Cancels first so only one hide is ever pending; each interaction restarts the full 3-second
     * window.
     */
    private void scheduleHideControls() {
        cancelHideControls();
        // Hide controls after 3 seconds
        if (handler != null && hideControlsRunnable != null) {
            handler.postDelayed(hideControlsRunnable, 3000);
        }
    }

    /**
     * Does nothing while the controls are hidden, so a setPaused update never makes the controls
     * appear. When paused it shows the play button; otherwise it shows the pause button.
     */
    private void updatePlayPauseVisibility() {
        if (!controlsVisible)
            return;
        if (!paused) {
            // Show pause button
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        } else {
            // Show play button
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Converts to a percent with float math, e.g. 45 of 180 gives 25; a total of 0 or less leaves
     * the bar unchanged, which avoids dividing by zero.
     */
    private void updateProgressBar() {
        if (total > 0) {
            int progressPercentage = (int) ((progress * 100f) / total);
            if (progressBar != null) {
                progressBar.setProgress(progressPercentage);
            }
        }
    }

    /**
     * Stores the mode, then resizes the buttons and the progress bar. Icon size is the button
     * minus two paddings: close and new-window use 40-2*10 = 20dp in full mode and 20-2*5 = 10dp
     * in small mode; play/pause use 50-2*10 = 30dp and 28-2*6 = 16dp.
     */
    private void applyButtonLayout(boolean small) {
        smallMode = small;

        int buttonSize = dpToPx(small ? 20 : 40);
        int actualCloseButtonPadding = dpToPx(small ? 5 : 10);
        int playButtonSize = dpToPx(small ? 28 : 50);
        int playButtonPadding = dpToPx(small ? 6 : 10);
        int progressBarHeight = dpToPx(small ? 2 : 4);
        int closeIconSize = buttonSize - actualCloseButtonPadding * 2;
        int playIconSize = playButtonSize - playButtonPadding * 2;

        if (closeButton != null) {
            ViewGroup.LayoutParams lp = closeButton.getLayoutParams();
            if (lp != null) {
                lp.width = buttonSize;
                lp.height = buttonSize;
                closeButton.setLayoutParams(lp);
            }
            closeButton.setPadding(actualCloseButtonPadding, actualCloseButtonPadding, actualCloseButtonPadding,
                    actualCloseButtonPadding);
            applyIconSize(closeButton, closeIconSize);
        }

        if (newWindowButton != null) {
            ViewGroup.LayoutParams lp = newWindowButton.getLayoutParams();
            if (lp != null) {
                lp.width = buttonSize;
                lp.height = buttonSize;
                newWindowButton.setLayoutParams(lp);
            }
            newWindowButton.setPadding(actualCloseButtonPadding, actualCloseButtonPadding, actualCloseButtonPadding,
                    actualCloseButtonPadding);
            applyIconSize(newWindowButton, closeIconSize);
        }

        // Play/pause get minimum sizes instead of fixed layout params, so the layout can still
        // grow them.
        if (playButton != null) {
            playButton.setMinimumWidth(playButtonSize);
            playButton.setMinimumHeight(playButtonSize);
            playButton.setPadding(playButtonPadding, playButtonPadding, playButtonPadding, playButtonPadding);
            applyIconSize(playButton, playIconSize);
        }
        if (pauseButton != null) {
            pauseButton.setMinimumWidth(playButtonSize);
            pauseButton.setMinimumHeight(playButtonSize);
            pauseButton.setPadding(playButtonPadding, playButtonPadding, playButtonPadding, playButtonPadding);
            applyIconSize(pauseButton, playIconSize);
        }

        // The bar is looked up inside controlsContainer, so a missing container leaves its height
        // unchanged.
        View progressBarLocal = (controlsContainer != null)
                ? controlsContainer.findViewById(R.id.progress_bar)
                : null;
        if (progressBarLocal != null) {
            ViewGroup.LayoutParams lp = progressBarLocal.getLayoutParams();
            if (lp != null) {
                lp.height = progressBarHeight;
                progressBarLocal.setLayoutParams(lp);
            }
        }
    }

    /**
     * Wraps the drawable in a DrawableWrapper that reports sizePx as its intrinsic size; with
     * CENTER scale type the icon is drawn unscaled at that size. mutate() stops the change from
     * reaching other users of the same drawable state, and non-ImageButtons and null drawables are
     * left as they are.
     */
    private void applyIconSize(View v, int sizePx) {
        if (v == null || !(v instanceof ImageButton))
            return;
        ImageButton b = (ImageButton) v;
        Drawable d = b.getDrawable();
        if (d == null)
            return;
        Drawable wrapped = d.mutate();
        b.setImageDrawable(new DrawableWrapper(wrapped) {
            @Override
            public int getIntrinsicWidth() {
                return sizePx;
            }

            @Override
            public int getIntrinsicHeight() {
                return sizePx;
            }

            @Override
            public void setBounds(int left, int top, int right, int bottom) {
                super.setBounds(left, top, right, bottom);
            }
        });
        b.setScaleType(ImageView.ScaleType.CENTER);
        b.setAdjustViewBounds(false);
    }

    // Event handlers
    private void onCloseClicked(View v) {
        LOGGER.debug("[PIP][%s] Close button clicked", TAG);

        // unregister StopReceiver
        unregisterStopReceiver();

        if (helper != null) {
            helper.onWindowDismissed(this);
            helper.onCloseButtonClicked(this);
        }
        // stop window
        stopSelf();
    }

    /**
     * Only sends the event; the visible button changes when the owner calls setPausedAsync back.
     */
    private void onPlayClicked(View v) {
        LOGGER.debug("[PIP][%s] Play button clicked", TAG);
        helper.sendEvent(this, "play", null);
        // Reset hide timer after interaction
        scheduleHideControls();
    }

    /**
     * Same as play: the button swap waits for setPausedAsync.
     */
    private void onPauseClicked(View v) {
        LOGGER.debug("[PIP][%s] Pause button clicked", TAG);
        helper.sendEvent(this, "pause", null);
        // Reset hide timer after interaction
        scheduleHideControls();
    }

    /**
     * Notifies the helper, stops the service if the app is already in front, otherwise launches it
     * and schedules one delayed check.
     */
    private void onNewWindowClicked(View v) {
        LOGGER.debug("[PIP][%s] New window button clicked", TAG);
        helper.onNewWindowButtonClicked(this);
        try {
            if (stopIfAppForeground()) {
                return;
            }
            final String pkg = getPackageName();
            // Resets the retry count so each button press allows a fresh retry.
            launchRetries = 0;
            // The delayed check is scheduled only when the first launch got as far as
            // startActivity.
            if (launchPackage(pkg)) {
                // Retry once after a short delay if the app is still in the background
                scheduleLaunch(pkg);
            }
        } catch (Exception e) {
            LOGGER.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
        }
        // Reset hide timer after interaction
        scheduleHideControls();
    }

    /**
     * Returns true after dismissing and stopping the service, so the caller must not continue with
     * a launch.
     */
    private boolean stopIfAppForeground() {
        if (isAppInForeground()) {
            LOGGER.debug("[PIP][%s] App is already running in foreground, stopping service", TAG);
            unregisterStopReceiver();
            if (helper != null) {
                helper.onWindowDismissed(this);
            }
            launchRetries = 0;
            stopSelf();
            return true;
        }
        return false;
    }

    /**
     * Returns false when the package has no launch intent or startActivity throws. NEW_TASK is set
     * for starting an activity from a service context; the stop receiver is registered before the
     * start so a stop broadcast sent from the launched app can be received.
     */
    private boolean launchPackage(String pkg) {
        Intent appIntent = this.getPackageManager().getLaunchIntentForPackage(pkg);
        if (appIntent == null) {
            LOGGER.error("[PIP][%s] Could not create launch intent for package: %s", TAG, pkg);
            return false;
        }
        LOGGER.debug("[PIP][%s] Launching app with intent: %s", TAG, appIntent);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // register receiver to listen to stop broadcast
        registerStopReceiver();
        try {
            startActivity(appIntent);
            if (helper != null) {
                helper.onWindowDismissed(this);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("[PIP][%s] Error launching app: %s", TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Replaces any earlier pending check, so only the newest one runs, 600ms later.
     */
    private void scheduleLaunch(String pkg) {
        if (handler == null) {
            return;
        }
        if (pendingLaunch != null) {
            handler.removeCallbacks(pendingLaunch);
        }
        pendingLaunch = () -> retryLaunch(pkg);
        handler.postDelayed(pendingLaunch, 600L);
    }

    /**
     * Stops when the app is in front. Otherwise launchRetries goes from 0 to 1 and the app is
     * launched again; nothing reschedules, so there is at most one retry per press.
     */
    private void retryLaunch(String pkg) {
        if (isAppInForeground()) {
            launchRetries = 0;
            return;
        }
        if (launchRetries >= 1) {
            launchRetries = 0;
            return;
        }
        launchRetries++;
        LOGGER.debug("[PIP][%s] App still in background after launch attempt, retrying (%d/%d)", TAG, launchRetries, 1);
        launchPackage(pkg);
    }

    /**
     * Matches only a process whose name equals the package name and whose importance is
     * IMPORTANCE_FOREGROUND; a null manager or a null process list counts as not in foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        String packageName = getPackageName();

        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName) &&
                        process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    LOGGER.debug("[PIP][%s] App is running in foreground: %s", TAG, packageName);
                    return true;
                }
            }
        }

        LOGGER.debug("[PIP][%s] App is not running in foreground: %s", TAG, packageName);
        return false;
    }

    /**
     * The null check makes repeated calls from launchPackage register only once.
     */
    private void registerStopReceiver() {
        if (stopReceiver == null) {
            stopReceiver = new StopReceiver();
            IntentFilter filter = new IntentFilter("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE");
            registerReceiverCompat(filter);
            LOGGER.debug("[PIP][%s] ActivityLaunchReceiver registered", TAG);
        }
    }

    /**
     * On API 33 and later it passes the RECEIVER_NOT_EXPORTED flag read through
     * getContextIntConstant, or the constant itself when that lookup fails; older versions use
     * the two-argument overload.
     */
    private void registerReceiverCompat(IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Integer exportedFlag = getContextIntConstant("RECEIVER_NOT_EXPORTED");
            int flags = exportedFlag != null ? exportedFlag : Context.RECEIVER_NOT_EXPORTED;
            registerReceiver(stopReceiver, filter, flags);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    private void unregisterReceiverCompat() {
        unregisterReceiver(stopReceiver);
    }

    /**
     * The field is cleared only when unregistering succeeds; an IllegalArgumentException is logged
     * and leaves the field set.
     */
    private void unregisterStopReceiver() {
        if (stopReceiver != null) {
            try {
                unregisterReceiverCompat();
                stopReceiver = null;
                LOGGER.debug("[PIP][%s] ActivityLaunchReceiver unregistered", TAG);
            } catch (IllegalArgumentException e) {
                LOGGER.error("[PIP][%s] Receiver not registered: %s", TAG, e.getMessage());
            }
        }
    }

    /**
     * Callable from any thread; it needs onCreate to have created the handler.
     */
    public void setPausedAsync(boolean value) {
        handler.post(() -> setPaused(value));
    }

    /**
     * Posts to the main thread like setPausedAsync, so progress and total are updated together.
     */
    public void setProgressAsync(int newProgress, int newTotal) {
        handler.post(() -> setProgress(newProgress, newTotal));
    }

    /**
     * The flag is stored even when the controls are hidden, so the correct button appears on the
     * next show.
     */
    private void setPaused(boolean value) {
        this.paused = value;
        updatePlayPauseVisibility();
    }

    /**
     * Stores both values before redrawing, so the percentage is always computed from a matching
     * pair.
     */
    private void setProgress(int newProgress, int newTotal) {
        this.progress = newProgress;
        this.total = newTotal;
        updateProgressBar();
    }

    /**
     * Gives the video view exactly the window's pixel size and requests a layout, so it follows a
     * programmatic resize.
     */
    private void syncVideoLayoutParams() {
        if (videoView != null) {
            ViewGroup.LayoutParams vl = videoView.getLayoutParams();
            if (vl != null) {
                vl.width = layoutParams.width;
                vl.height = layoutParams.height;
                videoView.setLayoutParams(vl);
                videoView.requestLayout();
            }
        }
    }

    /**
     * Keeps the current position and only clamps it to the screen after the resize.
     */
    public void updateWindowConfig(float aspectRatio) {
        postWindowConfigUpdate(aspectRatio, null, null);
    }

    /**
     * Moves the window to x, y, clamped to the screen margins.
     */
    public void updateWindowConfigAt(float aspectRatio, int x, int y) {
        postWindowConfigUpdate(aspectRatio, x, y);
    }

    /**
     * Checks at post time that the window was created; without a window it only logs and nothing
     * is queued.
     */
    private void postWindowConfigUpdate(float aspectRatio, Integer x, Integer y) {
        if (windowManager != null && layoutParams != null && windowRoot != null) {
            handler.post(() -> applyWindowConfig(aspectRatio, x, y));
            return;
        }
        LOGGER.error("[PIP][%s] updateWindowConfig: Window not initialized", TAG);
    }

    /**
     * Computes the full size for the new ratio; if the window is currently small it uses the small
     * size for the new ratio instead. It then updates baseWidth/baseHeight, clamps the position,
     * pushes the layout, syncs the video view and re-lays the buttons. Any exception is logged and
     * the window keeps its previous layout.
     */
    private void applyWindowConfig(float aspectRatio, Integer x, Integer y) {
        try {
            int[] screenSize = measureScreen();
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];

            int maxWidth = screenWidth - 40;
            int maxHeight = screenHeight - 80;
            boolean isPortrait = screenHeight > screenWidth;

            int[] calculatedSize = computeWindowSize(aspectRatio, maxWidth, maxHeight, isPortrait);
            int newBaseWidth = calculatedSize[0];
            int newBaseHeight = calculatedSize[1];

            // Reads the old baseWidth, so this must run before baseWidth is overwritten below.
            boolean currentlyInSmallState = baseWidth > 0 && layoutParams.width < baseWidth;
            if (currentlyInSmallState) {
                int smallWidth, smallHeight;
                if (aspectRatio < 1.0f) {
                    if (!isPortrait) {
                        smallHeight = maxHeight / 2;
                        smallWidth = (int) (smallHeight * aspectRatio);
                    } else {
                        smallWidth = maxWidth / 4;
                        smallHeight = (int) (smallWidth / aspectRatio);
                    }
                } else {
                    if (!isPortrait) {
                        smallHeight = maxHeight / 4;
                        smallWidth = (int) (smallHeight * aspectRatio);
                    } else {
                        smallWidth = maxWidth / 2;
                        smallHeight = (int) (smallWidth / aspectRatio);
                    }
                }
                if (smallWidth > maxWidth) {
                    smallWidth = maxWidth;
                    smallHeight = (int) (smallWidth / aspectRatio);
                }
                if (smallHeight > maxHeight) {
                    smallHeight = maxHeight;
                    smallWidth = (int) (smallHeight * aspectRatio);
                }
                newBaseWidth = smallWidth;
                newBaseHeight = smallHeight;
                LOGGER.debug("[PIP][%s] Window is in small state, keeping small size: width=%d, height=%d", TAG,
                        newBaseWidth, newBaseHeight);
            }

            // baseWidth gets the full size even in the small case, keeping width < baseWidth as
            // the small test.
            baseWidth = calculatedSize[0];
            baseHeight = calculatedSize[1];
            layoutParams.width = Math.max(1, newBaseWidth);
            layoutParams.height = Math.max(1, newBaseHeight);

            clampWindowPosition(screenWidth, screenHeight, x, y);

            windowManager.updateViewLayout(windowRoot, layoutParams);

            syncVideoLayoutParams();

            // Applies the layout for the previous state, then updateSmallMode compares the new
            // width with the new base and flips it if needed.
            applyButtonLayout(currentlyInSmallState);
            updateSmallMode();

            // Labels the log line by whether an explicit position was given.
            String kind = x != null && y != null ? "config" : "aspect ratio";
            LOGGER.debug("[PIP][%s] Window %s updated: aspectRatio=%f, x=%d, y=%d, width=%d, height=%d", TAG,
                    kind, aspectRatio, layoutParams.x, layoutParams.y, layoutParams.width, layoutParams.height);

        } catch (Exception e) {
            LOGGER.error("[PIP][%s] Error updating window config: %s", TAG, e.getMessage());
        }
    }

    // Uses the given position if any, else keeps the current one; always clamped to the screen
    private void clampWindowPosition(int screenWidth, int screenHeight, Integer x, Integer y) {
        // Example: screen 1080, width 520, x = 900 gives min(900, 540) = 540; Math.max is applied
        // last, so an oversized window sits at x = 20.
        if (x != null && y != null) {
            layoutParams.x = Math.max(20, Math.min(x, screenWidth - layoutParams.width - 20));
            layoutParams.y = Math.max(40, Math.min(y, screenHeight - layoutParams.height - 40));
        } else {
            layoutParams.x = Math.max(20, Math.min(layoutParams.x, screenWidth - layoutParams.width - 20));
            layoutParams.y = Math.max(40, Math.min(layoutParams.y, screenHeight - layoutParams.height - 40));
        }
    }

    /**
     * Interpolates linearly per animation frame, e.g. width 520 to 1040 at fraction 0.5 gives 780.
     * The window and video view are updated only while the window has a token, and updateSmallMode
     * switches the button layout as soon as the width crosses baseWidth.
     */
    private void applyDoubleTapFrame(int startX, int targetX, int startY, int targetY,
            int startWidth, int targetWidth, int startHeight, int targetHeight, ValueAnimator anim) {
        float fraction = (float) anim.getAnimatedValue();

        layoutParams.x = startX + (int) ((targetX - startX) * fraction);
        layoutParams.y = startY + (int) ((targetY - startY) * fraction);

        layoutParams.width = startWidth + (int) ((targetWidth - startWidth) * fraction);
        layoutParams.height = startHeight + (int) ((targetHeight - startHeight) * fraction);

        if (windowRoot != null) {
            if (windowRoot.getWindowToken() != null) {
                windowManager.updateViewLayout(windowRoot, layoutParams);
                if (videoView != null) {
                    ViewGroup.LayoutParams vl = videoView.getLayoutParams();
                    if (vl != null) {
                        vl.width = layoutParams.width;
                        vl.height = layoutParams.height;
                        videoView.setLayoutParams(vl);
                    }
                }
            }
        }
        updateSmallMode();
    }

    /**
     * Per-gesture state: a DOWN sets touchMode to 1 and records the start point and size, MOVE
     * drags once past the touch slop, and UP either snaps after a drag or handles a tap. Double
     * tap is detected from the times of successive DOWNs.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private int downX, downY, lastX, lastY;
        private boolean dragging;
        private float aspectRatio;
        private int screenWidth, screenHeight;
        private int startWidth, startHeight;
        private int maxWidth, maxHeight;
        private boolean portrait;
        /**
         * True while the double-tap animation runs; all touch events are then swallowed.
         */
        private boolean animating = false;

        /**
         * System distance a finger may move and still count as a tap; used both to start a drag
         * and to accept a single tap.
         */
        private final int touchSlop = ViewConfiguration.get(FloatingWindowService.this.getApplicationContext())
                .getScaledTouchSlop();

        private int touchMode = 0;
        private float touchScale = 1.0f;
        /**
         * Set to 0 after a double tap, so a third quick tap starts a new pair instead of firing
         * again.
         */
        private long lastTapTime = 0;
        /**
         * Marks a DOWN that already triggered a double tap, so the following UP does not also
         * toggle the controls.
         */
        private boolean consumedTap = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Screen bounds are refreshed on every DOWN, even during animation, so an orientation
            // change is picked up before any drag, snap or resize math.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Refresh the screen size before operation to adapt to orientation changes
                captureScreenBounds();
                LOGGER.debug("[PIP][%s] Touch DOWN at (%f, %f)", TAG,
                        event.getX(), event.getY());
            }

            // During the animation a DOWN resets touchMode to 0, so the MOVEs that follow cannot
            // start a drag.
            if (animating) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchMode = 0;
                    LOGGER.debug("[PIP][%s] Touch consumed during double click animation", TAG);
                }
                return true;
            }

            // Masking separates pointer indices from the action, so secondary-pointer UP and DOWN
            // are recognized.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = (int) event.getRawX();
                    downY = lastY = (int) event.getRawY();
                    touchMode = 1;
                    // The ratio is taken from the current window size, e.g. 520x292 gives about
                    // 1.781, and handleDoubleTap uses it for both target sizes.
                    aspectRatio = (float) layoutParams.width / layoutParams.height;
                    startWidth = layoutParams.width;
                    startHeight = layoutParams.height;
                    // Keeps the controls from hiding in the middle of a touch; the UP branch
                    // reschedules the hide.
                    cancelHideControls();
                    LOGGER.debug("[PIP][%s] ACTION_DOWN: mode=%d, aspectRatio=%f, size=%dx%d", TAG,
                            touchMode, aspectRatio, startWidth, startHeight);

                    consumedTap = false;
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - lastTapTime;
                    // Two DOWNs less than 200ms apart make a double tap, e.g. DOWNs at t=1000 and
                    // t=1150 differ by 150. It fires on the second DOWN, before that finger lifts.
                    if (timeDiff < 200) {
                        LOGGER.debug("[PIP][%s] Double tap detected! Time delta: %d ms", TAG, timeDiff);
                        handleDoubleTap(v);
                        consumedTap = true;
                        lastTapTime = 0;
                    } else {
                        lastTapTime = currentTime;
                        LOGGER.debug("[PIP][%s] Single tap recorded, waiting for potential double tap", TAG);
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Only single-pointer moves drag the window.
                    if (touchMode == 1 && event.getPointerCount() == 1) {
                        handleDrag(v, event);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Read before touchMode is reset to 0.
                    boolean scaled = (touchMode == 2);
                    touchMode = 0;
                    if (dragging) {
                        dragging = false;
                        LOGGER.debug("[PIP][%s] Stopped dragging", TAG);

                        // After a drag the window snaps to the nearer side edge and the hide timer
                        // restarts if the controls are shown.
                        if (event.getPointerCount() == 1 || scaled) {
                            snapToEdge(v);
                            // Reset hide timer after interaction
                            if (controlsVisible) {
                                scheduleHideControls();
                            }
                        }
                    } else {
                        // Handle single tap to toggle controls
                        if (event.getPointerCount() == 1 && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            // Check if this was a single tap (no movement and not consumed by
                            // double-tap)
                            if (!consumedTap && Math.abs(event.getRawX() - downX) < touchSlop
                                    && Math.abs(event.getRawY() - downY) < touchSlop) {
                                LOGGER.debug("[PIP][%s] Single tap detected, toggling controls", TAG);
                                toggleControls();
                                helper.onSingleTap(FloatingWindowService.this);
                                // Reset hide timer if the controls are now visible
                                if (controlsVisible) {
                                    scheduleHideControls();
                                }
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger clears the tap mark.
                    consumedTap = false;
                    break;

                default:
                    break;
            }
            // Always consumes the event, so the video view never sees a separate click.
            return true;
        }

        /**
         * Uses the same 20px/40px margins as addOverlayWindow, so the double-tap sizes match the
         * ones computed at start.
         */
        private void captureScreenBounds() {
            int[] s = FloatingWindowService.this.measureScreen();
            screenWidth = s[0];
            screenHeight = s[1];
            maxWidth = screenWidth - 40;
            maxHeight = screenHeight - 80;
            portrait = screenHeight > screenWidth;
        }

        /**
         * Builds a large and a small target with the same case rules as the start sizing, then
         * picks the one opposite to the current size. The nearest screen corner is kept fixed, and
         * the change runs as a 200ms animation while all other touches are blocked.
         */
        private void handleDoubleTap(View v) {
            LOGGER.debug("[PIP][%s] Double tap detected, resizing window", TAG);
            animating = true;
            cancelHideControls();
            final int startX = layoutParams.x;
            final int startY = layoutParams.y;
            int currentWidth = layoutParams.width;
            int currentHeight = layoutParams.height;

            int maxSizeW, maxSizeH;
            int smallSizeW, smallSizeH;

            if (aspectRatio < 1.0f) {
                // Vertical Preferred Aspect Ratio
                if (!portrait) {
                    // Landscape Screen: Keep Height Constraint
                    maxSizeH = maxHeight;
                    maxSizeW = (int) (maxSizeH * aspectRatio);

                    smallSizeH = maxHeight / 2;
                    smallSizeW = (int) (smallSizeH * aspectRatio);
                } else {
                    // Portrait Screen: Keep Width Constraint
                    maxSizeW = maxWidth / 2;
                    maxSizeH = (int) (maxSizeW / aspectRatio);

                    smallSizeW = maxWidth / 4;
                    smallSizeH = (int) (smallSizeW / aspectRatio);
                }
            } else {
                if (!portrait) {
                    // Landscape Screen: Keep Height Constraint
                    maxSizeH = maxHeight / 2;
                    maxSizeW = (int) (maxSizeH * aspectRatio);

                    smallSizeH = maxHeight / 4;
                    smallSizeW = (int) (smallSizeH * aspectRatio);
                } else {
                    // Portrait Screen: Keep Width Constraint
                    maxSizeW = maxWidth;
                    maxSizeH = (int) (maxSizeW / aspectRatio);

                    smallSizeW = maxWidth / 2;
                    smallSizeH = (int) (smallSizeW / aspectRatio);
                }
            }

            // Limit both sizes to the available area
            if (maxSizeW > maxWidth) {
                maxSizeW = maxWidth;
                maxSizeH = (int) (maxSizeW / aspectRatio);
            }
            if (maxSizeH > maxHeight) {
                maxSizeH = maxHeight;
                maxSizeW = (int) (maxSizeH * aspectRatio);
            }
            if (smallSizeW > maxWidth) {
                smallSizeW = maxWidth;
                smallSizeH = (int) (smallSizeW / aspectRatio);
            }
            if (smallSizeH > maxHeight) {
                smallSizeH = maxHeight;
                smallSizeW = (int) (smallSizeH * aspectRatio);
            }

            // Example on a portrait 1040x2320 area with 16:9: large is 1040x585 and small is
            // 520x292, so the midpoint is 780x438; a current width of 1040 is above it, so the
            // target is small.
            int middleW = (maxSizeW + smallSizeW) / 2;
            int middleH = (maxSizeH + smallSizeH) / 2;

            int targetWidth, targetHeight;

            // If either dimension is above the midpoint the window counts as large and shrinks;
            // otherwise it grows.
            if (currentWidth > middleW || currentHeight > middleH) {
                targetWidth = smallSizeW;
                targetHeight = smallSizeH;
            } else {
                targetWidth = maxSizeW;
                targetHeight = maxSizeH;
            }

            if (targetWidth > maxWidth) {
                targetWidth = maxWidth;
                targetHeight = (int) (targetWidth / aspectRatio);
            }
            if (targetHeight > maxHeight) {
                targetHeight = maxHeight;
                targetWidth = (int) (targetHeight * aspectRatio);
            }

            final int newWidth = Math.max(1, targetWidth);
            final int newHeight = Math.max(1, targetHeight);

            LOGGER.debug(
                    "[PIP][%s] handleDoubleClick: aspectRatio=%f, isPortrait=%b, currentSize=%dx%d, maxSize=%dx%d, smallSize=%dx%d, targetSize=%dx%d",
                    TAG, aspectRatio, portrait, currentWidth, currentHeight, maxSizeW,
                    maxSizeH, smallSizeW, smallSizeH, newWidth, newHeight);

            int sw = screenWidth;
            int sh = screenHeight;
            int curX = startX;
            int curY = startY;
            // Compares the gap on each side to find the nearer corner. Example: screen 1080,
            // x=540, width 520 gives a left gap of 520 and a right gap of 0, so the right side is
            // kept: growing to 1040 gives anchorX = 540+520-1040 = 20.
            boolean nearLeft = (curX - 20) <= (sw - 20 - (curX + currentWidth));
            boolean nearTop = (curY - 40) <= (sh - 40 - (curY + currentHeight));
            int anchorX, anchorY;
            if (nearLeft && nearTop) {
                anchorX = curX; // keep top-left corner
                anchorY = curY;
            } else if (nearLeft && !nearTop) {
                anchorX = curX; // keep bottom-left corner
                anchorY = curY + currentHeight - newHeight;
            } else if (!nearLeft && nearTop) {
                anchorX = curX + currentWidth - newWidth; // keep top-right corner
                anchorY = curY;
            } else {
                anchorX = curX + currentWidth - newWidth; // keep bottom-right corner
                anchorY = curY + currentHeight - newHeight;
            }
            // The anchored position is still clamped inside the margins for the new size.
            int targetX = Math.max(20, Math.min(anchorX, sw - newWidth - 20));
            int targetY = Math.max(40, Math.min(anchorY, sh - newHeight - 40));

            // Animates a 0 to 1 fraction over 200ms, and applyDoubleTapFrame derives every frame's
            // geometry from it.
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(200);
            anim.addUpdateListener(animation -> applyDoubleTapFrame(
                    startX, targetX,
                    startY, targetY,
                    currentWidth, newWidth,
                    currentHeight, newHeight,
                    animation));
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Writes the exact final values directly, so the result is set even if a frame
                    // update was skipped while the window had no token.
                    animating = false;
                    layoutParams.x = targetX;
                    layoutParams.y = targetY;
                    layoutParams.width = newWidth;
                    layoutParams.height = newHeight;
                    if (windowRoot != null && windowRoot.getWindowToken() != null) {
                        windowManager.updateViewLayout(windowRoot, layoutParams);
                        if (videoView != null) {
                            ViewGroup.LayoutParams vl = videoView.getLayoutParams();
                            if (vl != null) {
                                vl.width = newWidth;
                                vl.height = newHeight;
                                videoView.setLayoutParams(vl);
                                videoView.requestLayout();
                            }
                        }
                    }
                    if (helper != null) {
                        // Reports growth if either dimension increased, with both old and new
                        // sizes.
                        boolean enlarged = newWidth > currentWidth || newHeight > currentHeight;
                        helper.onWindowResized(FloatingWindowService.this, enlarged, currentWidth, currentHeight, newWidth,
                                newHeight);
                    }
                    // The hide timer cancelled at the start of the tap restarts only if the
                    // controls are visible.
                    if (controlsVisible) {
                        scheduleHideControls();
                    }
                }
            });
            anim.start();
        }

        /**
         * Starts dragging once the finger has moved beyond the slop from the DOWN point, then
         * moves the window by the change since the last event. y stays inside the 40px margins,
         * while x may reach the screen edge itself; snapToEdge restores the 20px margin on UP.
         */
        private void handleDrag(View v, MotionEvent event) {
            cancelHideControls();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                dragging = true;
                consumedTap = false; // Reset tap consumption when dragging starts
                LOGGER.debug("[PIP][%s] Started dragging", TAG);
            }
            if (dragging) {
                int dx = x - lastX;
                int dy = y - lastY;
                layoutParams.x += dx;
                layoutParams.y += dy;

                layoutParams.y = Math.max(40, Math.min(layoutParams.y, screenHeight - layoutParams.height - 40));
                layoutParams.x = Math.max(0, Math.min(layoutParams.x, screenWidth - layoutParams.width));
                try {
                    if (windowRoot != null && windowRoot.getWindowToken() != null) {
                        windowManager.updateViewLayout(windowRoot, layoutParams);
                    }
                } catch (Exception e) {
                    LOGGER.error("[PIP][%s] Error updating view layout during drag: %s", TAG, e.getMessage());
                }
            }
            // Updated even before dragging starts, so the movement made inside the slop is never
            // applied: with lastX at 20 and a move to 30 that starts the drag, the window moves by
            // 10, not 30.
            lastX = x;
            lastY = y;
        }

        /**
         * Snaps by the window's center: a center left of the screen middle goes to x = 20,
         * otherwise to the right margin. Example: screen 1080, width 520, x = 300 gives a center
         * of 560, which is not below 540, so the window animates to 540.
         */
        private void snapToEdge(View v) {
            int winW = layoutParams.width;
            int leftTarget = 20;
            int rightTarget = screenWidth - winW - 20;

            int currentX = layoutParams.x;
            int middle = currentX + winW / 2;
            int targetX = middle < screenWidth / 2 ? leftTarget : rightTarget;
            if (currentX == targetX) {
                return;
            }
            // Animates x over 200ms, keeping it on screen each frame; an IllegalArgumentException
            // from a detached view cancels the animation.
            ValueAnimator anim = ValueAnimator.ofInt(currentX, targetX);
            anim.setDuration(200);
            anim.addUpdateListener(animation -> {
                layoutParams.x = (int) animation.getAnimatedValue();
                if (layoutParams.x < 0)
                    layoutParams.x = 0;
                if (layoutParams.x + winW > screenWidth)
                    layoutParams.x = screenWidth - winW;
                try {
                    if (windowRoot != null && windowRoot.getWindowToken() != null) {
                        windowManager.updateViewLayout(windowRoot, layoutParams);
                    }
                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("[PIP][%s] animateSnapToEdge: View not attached? %s", TAG, ex.getMessage());
                    if (animation.isRunning()) {
                        animation.cancel();
                    }
                }
            });
            anim.start();
        }

    }

    /**
     * Registered only after the app is relaunched from the new-window button. On the matching
     * action it stops the service and unregisters itself right away, so the later onDestroy finds
     * the receiver already null.
     */
    private class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGGER.debug("[PIP][%s] Received broadcast to stop PIP service", TAG);
            if ("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE".equals(intent.getAction())) {
                stopSelf();
                unregisterStopReceiver();
            }
        }
    }
}
