/*
 * Draws an animated rain scene with OpenGL ES 1.x. It uses two sprite layers: a rain sheet
 * (backdrop, streak sprites, splash animations, overlay strip) and a background image that pans by
 * a parallax factor in portrait. onSurfaceChanged builds the layers once, sets up GL state and an
 * orthographic projection, and seeds random streak and drop positions. Each drawFrame then moves
 * and draws everything in a fixed back-to-front order and sleeps to hold the target frame rate.
 * onPreferenceChanged turns stored speed, amount and fps strings into per-frame values, and
 * release() frees textures and stores speed and amount. The initialized and texturesLoaded flags
 * keep drawFrame idle until setup and loading succeed.
 */
package com.pririlix.jazzcat.biomechanicalbogfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLU;
import android.util.Log;
import android.view.MotionEvent;

import com.pririlix.wallpaper.Alignment;
import com.pririlix.wallpaper.FrameAnimation;
import com.pririlix.wallpaper.NamedTimer;
import com.pririlix.wallpaper.SceneHandler;
import com.pririlix.wallpaper.ScrollDirection;
import com.pririlix.wallpaper.SizeMode;
import com.pririlix.wallpaper.SpriteConfig;
import com.pririlix.wallpaper.SpriteTexture;
import com.pririlix.wallpaper.TextureLoadException;
import com.pririlix.wallpaper.TiledDrawer;
import com.pririlix.wallpaper.TouchAwareRenderer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * The owning wallpaper renderer drives this handler through onSurfaceChanged, drawFrame, onTouch,
 * onPreferenceChanged and release; all state below is shared between those calls.
 */
public final class RainRenderer implements SceneHandler {
	 /* resource ids for texture files */
    private static final int[] textureIds = {
        R.drawable.tree, R.drawable.background
    };
	// animation speed
	private AnimationSpeed rainSpeed = AnimationSpeed.MEDIUM;
	// rain amount
	private RainIntensity rainAmount = RainIntensity.DRIZZLE;
	
	// drawable objects
	private ArrayList layers = new ArrayList();
	/**
	 * Rain sheet loaded from layerTextures[1]. Frame indices are fixed by the order of addFrame
	 * calls in onSurfaceChanged, and drawFrame relies on them: 0 and 1 are backdrops, 2 the
	 * overlay strip, 3 to 7 narrow streak crops, 8 to 39 splash frames used by animations 0 to 3,
	 * and 40 a last wide frame.
	 */
	private SpriteTexture rainLayer;
	/**
	 * Background sheet loaded from layerTextures[0]; drawFrame uses frame 0 in portrait and frame
	 * 1 in landscape.
	 */
	private SpriteTexture backgroundLayer;

	/**
	 * Scale for the overlay strip in the wind pass, derived from the surface height divided by
	 * 210, the crop height of frame 2.
	 */
	private float dropScale;
	/**
	 * Same as dropScale but for the mist pass, with smaller factors.
	 */
	private float splashScale;

	// timer
	private long lastUpdateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
	/**
	 * Millisecond clock read once at the start of drawFrame; drop timers, touch fade and overlay
	 * timing are all compared against this one value.
	 */
	private long currentTime;
	private float frameLag;
	
	   /* whether all textures are loaded; false means they must be reloaded */
    private boolean texturesLoaded = false;
    /* whether onSurfaceChanged has been called and the system is initialized */
    private boolean initialized;
    
    // touch
    private boolean touchDown = false;
    /**
     * Raw MotionEvent coordinates; drawFrame compares drop y with height - touchY.
     */
    private float touchX;
    private float touchY;
    /**
     * Time of the last ACTION_UP; drops keep being pulled, more weakly, for touchWindow ms after
     * it.
     */
    private long lastTouchUpTime;
    
    // scrolling overlay drawer
	private TiledDrawer mist = new TiledDrawer();
	
	// frame rate
	private int targetFps = 24;
	/**
	 * Integer milliseconds per frame, so 24 fps gives 41 ms, not 41.67; recomputed whenever the
	 * fps preference is read.
	 */
	private long frameInterval = 1000/targetFps;
	
	/**
	 * Passed unchanged to mist.draw for the wind pass.
	 */
	private int lightColor = 25684;
	/**
	 * Passed unchanged to mist.draw for the mist pass.
	 */
	private int splashColor = 34224;
	
	/* whether to drop the layers and rebuild them on the next surface change */
    private boolean needsReload = false;
	
	// bitmap resources
	private int[] layerTextures = textureIds;
	
	/**
	 * Set in onSurfaceChanged as width > height; selects the background frame, skips panning, and
	 * picks the larger scale factors.
	 */
	private boolean landscape;

	/**
	 * Gates the mist overlay in the front pass.
	 */
	private boolean drawMist = true;
	/**
	 * Gates the wind overlay in the back pass.
	 */
	private boolean drawWind = true;
	/**
	 * Read only in onPreferenceChanged, where it and mistPaused decide whether touch events are
	 * requested.
	 */
	private boolean needsRedraw = true;
	/**
	 * Scroll direction handed to mist.draw for the mist pass.
	 */
	private ScrollDirection splashDirection = ScrollDirection.RIGHT;
	/**
	 * Scroll direction handed to mist.draw for the wind pass.
	 */
	private ScrollDirection windDirection = ScrollDirection.LEFT;

	// background pan position
	private float parallax = 0.5f;
    
    /* selects which rain layer frame is drawn as backdrop */
    private int layerMode = 0;
    /**
     * Gates both streak passes in drawFrame; onPreferenceChanged clears it for RainIntensity.NONE
     * and sets it for every other amount.
     */
    private boolean dropsEnabled = true;
    /**
     * Number of splash drops drawn. The first three quarters are drawn before the background, the
     * rest after it; with 60 that is indices 0 to 44, then 45 to 59.
     */
    private int dropCount = 60;
    
	/**
	 * Fraction of the surface height that the front streaks move per frame; onPreferenceChanged
	 * rescales it by 24/targetFps.
	 */
	private float dropSpeed = 0.03f;
	/**
	 * Per drop: x, y and a size factor seeded in [0.8, 2.8).
	 */
	private float[][] dropPositions = new float[100][3];
	/**
	 * Per drop: millisecond start time of its splash animation. A drop is skipped while its time
	 * is in the future.
	 */
	private long[] dropTimers = new long[100];
	/**
	 * Streaks in use. The first quarter forms the back layer, the second quarter the middle layer,
	 * and the remaining half the front layer. Values up to 400 fit streakPositions.
	 */
	private int streakCount = 150;
	/**
	 * Per streak: x, y and a length factor, which drawFrame multiplies by the sprite height.
	 */
	private float[][] streakPositions = new float[400][3];
	private Random random = new Random();
	/**
	 * When set, drawFrame re-randomizes the streaks every frame instead of moving them.
	 */
	private boolean intense;
	private boolean drawDrops = true;
	/**
	 * Upper bound in ms of the random delay before a drop's splash starts again.
	 */
	private int dropLifetime = 15000;
	/**
	 * Length in ms of the fade after release; the pull falls linearly to zero over it.
	 */
	private int touchWindow = 1500;
	/**
	 * Fraction of a drop's offset from the touch point removed per frame. It is scaled against
	 * targetFps so the pull per second stays the same.
	 */
	private float touchStrength = 0.03f;
	/**
	 * Index of the splash animation used for all drops; onSurfaceChanged adds animations 0 to 3.
	 */
	private int dropType = 0;
	// Context
	private Context context;
	private boolean mistPaused;
	private boolean pendingRefresh;
	/**
	 * Owning renderer; receives setTouchEventsEnabled from onPreferenceChanged.
	 */
	private TouchAwareRenderer callback;
	private NamedTimer renderLog;
    
    /**
     * Construct a new renderer.
     * @param context application context
     * @param renderer the owning renderer
     */
    public RainRenderer(Context context, TouchAwareRenderer renderer) 
    {
    	this.context = context;
    	// The constructor casts callback to WallpaperRenderer and calls init() on it, so the
    	// renderer passed in must be of that type or a ClassCastException is thrown.
    	callback = renderer;
    	renderLog = new NamedTimer("BiomechanicalBogRendererDelegate");
    	((WallpaperRenderer) callback).init();
    }
    
	// move rain streaks down and respawn those that left the screen
	private void updateStreaks(int start, int end, float shiftY, float scale, int width, int height) {
		// velX stays zero, so a streak's x only changes when it respawns.
		float velX = 0.0f;
		for (int i = start; i < end; i++) {
			streakPositions[i][0] += velX;
			// Each call subtracts shiftY from y. The caller passes larger shifts for later index
			// ranges, which moves the nearer layers faster.
			float positionY = streakPositions[i][1] - shiftY;
			streakPositions[i][1] = positionY;
			// scale is slightly above 1, so the length factor grows a little every frame until
			// respawn resets it to [0, 3).
			streakPositions[i][2] *= scale;
			if (positionY < -75) {
				streakPositions[i][0] = random.nextFloat() * width;
				streakPositions[i][2] = random.nextFloat() * 3.0f;
				// The overshoot is kept on wrap-around. With height 800 and y at -80, the streak
				// restarts at 720, so spacing between streaks is not lost.
				streakPositions[i][1] = height + positionY;
			}
		}
	}
	
	/**
	 * Fills the first streakCount entries with x in [0, width), y in [0, height) and length in [0,
	 * 3). It runs for all 400 slots at surface change and every frame in intense mode.
	 */
	private void randomizeStreaks(int streakCount, int width, int height) {
		for (int i = 0; i < streakCount; i++) {
			streakPositions[i][0] = random.nextFloat() * width;
			streakPositions[i][1] = random.nextFloat() * height;
			streakPositions[i][2] = random.nextFloat() * 3.0f;
		}
	}
	
    /**
     * Reload the textures.
     * @param gl the GL context
     */
    private synchronized void reloadTextures(GL10 gl)
    {
        // Set before the loop; any failing layer clears it again, so drawFrame calls this method
        // on the next frame instead of drawing.
        texturesLoaded = true;
        
        // Resets the clock that is passed to mist.draw as its start time.
        lastUpdateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        
        for (Iterator iter = layers.iterator(); iter.hasNext();)
        {
            SpriteTexture t = (SpriteTexture) iter.next();
            
            try {
                // Layers whose loaded flag is false are reloaded through the context; the rest
                // only get invalidate().
                if (!t.loaded) {
                    t.reload(gl, context);
                }
                else {
                    t.invalidate();
                }
            } catch (TextureLoadException e) {
                texturesLoaded = false;
                e.printStackTrace();
            }
        }
    }
   
    /**
     * Clean up resources and save the rain settings.
     */
    @Override
	public final synchronized void release()
    {
        // Clearing both flags makes drawFrame return at once until onSurfaceChanged completes
        // again.
        texturesLoaded = false;
        initialized = false;
        
        for (Iterator iter = layers.iterator(); iter.hasNext();)
        {
            SpriteTexture t = (SpriteTexture) iter.next();
            
            // Each layer's texture is released, but the layer objects are kept unless needsReload
            // is set. The next onSurfaceChanged then takes the reloadTextures path instead of
            // rebuilding frames.
            t.release();
        }
       
        // When a rebuild is requested, the layers are dropped so onSurfaceChanged finds the list
        // empty and recreates both SpriteTextures.
        if (needsReload) {
	    	layers.clear();
	    	rainLayer = null;
	    	backgroundLayer = null;
	        needsReload = false;
	    }
        
        // Speed and amount are saved as display strings under "rain_speed" and "rain_amount".
        // commit() writes synchronously and returns whether it succeeded.
        SharedPreferences.Editor editor = context.getSharedPreferences("biomechanicalbogfreepreferences", Context.MODE_PRIVATE).edit();
        // The default branch writes nothing, so the stored value from earlier stays.
        switch (rainSpeed) {
            case SLOW:
            	editor.putString("rain_speed", "Slow");
            	break;
            case MEDIUM:
            	editor.putString("rain_speed", "Medium");
            	break;
            case FAST:
            	editor.putString("rain_speed", "Fast");
            	break; 
            case FASTER:
            	editor.putString("rain_speed", "Faster");
            	break;
            case FASTEST:
            	editor.putString("rain_speed", "Fastest");
            	break;
            case INTENSE:
            	editor.putString("rain_speed", "Intense");
            	break;
            default:
            	break;
        }
        // Same pattern as rain_speed; the strings match the enum names ignoring case, which
        // onPreferenceChanged relies on when reading them back.
        switch (rainAmount) {
            case NONE:
            	editor.putString("rain_amount", "None");
            	break;
            case DROPS:
            	editor.putString("rain_amount", "Drops");
            	break;
            case DRIZZLE:
            	editor.putString("rain_amount", "Drizzle");
            	break;    
            case LOTS:
            	editor.putString("rain_amount", "Lots");
            	break;
            case DOWNPOUR:
            	editor.putString("rain_amount", "Downpour");
            	break;
            case TORRENTIAL:
            	editor.putString("rain_amount", "Torrential");
            	break;
        	case HURRICANE:
        		editor.putString("rain_amount", "Hurricane");
            	break;
            default:
            	break;
        }
        editor.commit();
    }

	/**
	 * Used only for the portrait background pan in drawFrame; 0.5 centres the image.
	 */
	public final void setParallax(float factor) {
		parallax = factor;
	}
	
    /**
     * Runs on every surface size change. It rebuilds or reloads textures, recomputes scales,
     * resets GL state and the projection, and reseeds all streaks and drops. initialized is
     * cleared first and set only at the end, so drawFrame skips frames in between.
     */
    @Override
	public final synchronized void onSurfaceChanged(int width, int height, GL10 gl) {
		Log.e("BiomechanicalBogRendererDelegate", "init");
		initialized = false;
		// Drives the background frame choice, the panning and the scale factors below.
		landscape = width > height;

        lastUpdateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

        // release() here also stores the rain settings and empties layers, so the branch below
        // rebuilds both layers.
        if (needsReload) {
        	release();
        }
        
        // initialize textures
        if (layers.size() == 0) {
        	// Set before loading, so any failed load leaves it false. drawFrame then calls
        	// reloadTextures on every frame instead of drawing, until all loads succeed.
        	texturesLoaded = true;
        	// Frame 0 keeps the image's full height and centres it horizontally; frame 1 crops a
        	// shorter band for landscape.
        	backgroundLayer = new SpriteTexture(2);
        	try {
                SpriteConfig cfg = new SpriteConfig();
            	cfg.cropX = 0;
            	cfg.cropY = 1023;
        		cfg.cropWidth = 1023;
        		cfg.cropHeight = -1023;
        		cfg.widthMode = SizeMode.FILL;
        		cfg.heightMode = SizeMode.MATCH_HEIGHT;
        		cfg.horizontalAlign = Alignment.CENTER;
        		backgroundLayer.addFrame(cfg);
            
        		cfg = new SpriteConfig();
            	cfg.cropX = 0;
            	cfg.cropY = 973;
        		cfg.cropWidth = 1023;
        		cfg.cropHeight = -840;
        		cfg.widthMode = SizeMode.FILL;

        		backgroundLayer.addFrame(cfg);
        		backgroundLayer.load(gl, context, layerTextures[0]);
	        } catch (TextureLoadException e) {
	            // The layer is still added to layers below even after a failure, so reloadTextures
	            // can retry it later.
	            texturesLoaded = false;
	            e.printStackTrace();
	        }
	        
            // The order of addFrame calls here fixes the frame indices that drawFrame uses, so
            // inserting a frame shifts every later index.
            rainLayer = new SpriteTexture(3);
	        try {
	        	SpriteConfig cfg = new SpriteConfig();
            	cfg.cropX = 0;
            	cfg.cropY = 648;
        		cfg.cropWidth = 511;
        		cfg.cropHeight = -648;
        		cfg.widthMode = SizeMode.FILL;
        		cfg.heightMode = SizeMode.FILL;
        		rainLayer.addFrame(cfg);
        		
        		cfg = new SpriteConfig();
            	cfg.cropX = 511;
            	cfg.cropY = 648;
        		cfg.cropWidth = 511;
        		cfg.cropHeight = -648;
        		cfg.widthMode = SizeMode.FILL;
        		cfg.heightMode = SizeMode.FILL;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 0;
            	cfg.cropY = 1023;
        		cfg.cropWidth = 1024;
        		cfg.cropHeight = -210;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 1021;
            	cfg.cropY = 672;
        		cfg.cropWidth = 3;
        		cfg.cropHeight = -22;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 1018;
            	cfg.cropY = 672;
        		cfg.cropWidth = 3;
        		cfg.cropHeight = -22;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 1013;
            	cfg.cropY = 699;
        		cfg.cropWidth = 5;
        		cfg.cropHeight = -47;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 1008;
            	cfg.cropY = 699;
        		cfg.cropWidth = 5;
        		cfg.cropHeight = -47;
        		rainLayer.addFrame(cfg);

        		cfg = new SpriteConfig();
            	cfg.cropX = 999;
            	cfg.cropY = 726;
        		cfg.cropWidth = 9;
        		cfg.cropHeight = -75;
        		rainLayer.addFrame(cfg);
        		// splash animation frames
        		for (int i = 0; i < 8; i++) {
        			cfg = new SpriteConfig();
                	cfg.cropX = 0 + i * 60;
                	cfg.cropY = 710;
            		cfg.cropWidth = 60;
            		cfg.cropHeight = -59;
            		rainLayer.addFrame(cfg);
        		}
        		// Steps 0 to 14 walk frame indices 15 down to 8 and back up to 15. Most steps have
        		// 70 as third argument, with larger values around frame 8. computeTimes runs once
        		// all steps are set, before the animation is added.
        		FrameAnimation fa = new FrameAnimation();
        		fa.setFrame(0, 15, 70);
        		fa.setFrame(1, 14, 70);
        		fa.setFrame(2, 13, 70);
        		fa.setFrame(3, 12, 70);
        		fa.setFrame(4, 11, 70);
        		fa.setFrame(5, 10, 70);
        		fa.setFrame(6, 9, 210);
        		fa.setFrame(7, 8, 420);
        		fa.setFrame(8, 9, 140);	
        		fa.setFrame(9, 10, 70);
        		fa.setFrame(10, 11, 70);
        		fa.setFrame(11, 12, 70);
        		fa.setFrame(12, 13, 70);
        		fa.setFrame(13, 14, 70);
        		fa.setFrame(14, 15, 70);
        		fa.computeTimes();
        		rainLayer.addAnimation(fa);
        		
        		// Second splash set: frames 16 to 23 from the same row starting at x 480, with
        		// animation 1 walking them the same way.
        		for (int i = 0; i < 8; i++) {
        			cfg = new SpriteConfig();
                	cfg.cropX = 480 + (i * 60);
                	cfg.cropY = 710;
            		cfg.cropWidth = 60;
            		cfg.cropHeight = -59;
            		rainLayer.addFrame(cfg);
        		}
        		fa = new FrameAnimation();
        		fa.setFrame(0, 23, 70);
        		fa.setFrame(1, 22, 70);
        		fa.setFrame(2, 21, 70);
        		fa.setFrame(3, 20, 70);
        		fa.setFrame(4, 19, 70);
        		fa.setFrame(5, 18, 70);
        		fa.setFrame(6, 17, 210);
        		fa.setFrame(7, 16, 350);
        		fa.setFrame(8, 17, 140);	
        		fa.setFrame(9, 18, 70);
        		fa.setFrame(10, 19, 70);
        		fa.setFrame(11, 20, 70);
        		fa.setFrame(12, 21, 70);
        		fa.setFrame(13, 22, 70);
        		fa.setFrame(14, 23, 70);
        		fa.computeTimes();
        		rainLayer.addAnimation(fa);
        		
        		// Third and fourth splash sets come from the next row down, at y 770, giving
        		// frames 24 to 31 and 32 to 39.
        		for (int i = 0; i < 8; i++) {
        			cfg = new SpriteConfig();
                	cfg.cropX = 0 + (i * 60);
                	cfg.cropY = 770;
            		cfg.cropWidth = 60;
            		cfg.cropHeight = -59;
            		rainLayer.addFrame(cfg);
        		}
        		fa = new FrameAnimation();
        		fa.setFrame(0, 31, 70);
        		fa.setFrame(1, 30, 70);
        		fa.setFrame(2, 29, 70);
        		fa.setFrame(3, 28, 70);
        		fa.setFrame(4, 27, 70);
        		fa.setFrame(5, 26, 70);	
        		fa.setFrame(6, 25, 210);
        		fa.setFrame(7, 24, 350);
        		fa.setFrame(8, 25, 140);
        		fa.setFrame(9, 26, 70);
        		fa.setFrame(10, 27, 70);
        		fa.setFrame(11, 28, 70);
        		fa.setFrame(12, 29, 70);
        		fa.setFrame(13, 30, 70);
        		fa.setFrame(14, 31, 70);
        		fa.computeTimes();
        		rainLayer.addAnimation(fa);
 
        		for (int i = 0; i < 8; i++) {
        			cfg = new SpriteConfig();
                	cfg.cropX = 480 + (i * 60);
                	cfg.cropY = 770;
            		cfg.cropWidth = 60;
            		cfg.cropHeight = -59;
            		rainLayer.addFrame(cfg);
        		}
        		fa = new FrameAnimation();
        		fa.setFrame(0, 39, 70);
        		fa.setFrame(1, 38, 70);
        		fa.setFrame(2, 37, 70);
        		fa.setFrame(3, 36, 70);
        		fa.setFrame(4, 35, 70);
        		fa.setFrame(5, 34, 70);	
        		fa.setFrame(6, 33, 210);
        		fa.setFrame(7, 32, 350);
        		fa.setFrame(8, 33, 140);
        		fa.setFrame(9, 34, 70);
        		fa.setFrame(10, 35, 70);
        		fa.setFrame(11, 36, 70);
        		fa.setFrame(12, 37, 70);
        		fa.setFrame(13, 38, 70);
        		fa.setFrame(14, 39, 70);
        		fa.computeTimes();
        		rainLayer.addAnimation(fa);

	        	// Frame 40 crops the same strip as frame 2 but starts at the right edge with a
	        	// negative width, anchored bottom left and scaled 2 by 4.
	        	cfg = new SpriteConfig();
            	cfg.cropX = 1023;
            	cfg.cropY = 1023;
        		cfg.cropWidth = -1024;
        		cfg.cropHeight = -210;
        		cfg.widthMode = SizeMode.MATCH_WIDTH;
        		cfg.heightMode = SizeMode.MATCH_WIDTH;
        		cfg.horizontalAlign = Alignment.LEFT;
        		cfg.verticalAlign = Alignment.BOTTOM;
        		cfg.scaleX = 2.0f;
        		cfg.scaleY = 4.0f;
        		rainLayer.addFrame(cfg);
        		rainLayer.load(gl, context, layerTextures[1]);
	        } catch (TextureLoadException e) {
	            texturesLoaded = false;
	            e.printStackTrace();
	        }
	        // List order decides the order in which reloadTextures and release visit the layers.
	        layers.add(backgroundLayer);
	        layers.add(rainLayer);        	
        } else {
            // Layers survive from before (no rebuild requested), so only their textures are
            // restored.
            reloadTextures(gl);
        }
        
        // For a portrait surface 1260 high: 1260 / 210 = 6, so dropScale is 3.0 and splashScale
        // 1.5. For landscape at 720 high, dropScale is about 2.06.
        dropScale = (height / 210.0f) * (landscape ? 0.60f : 0.50f); 
        splashScale = (height / 210.0f) * (landscape ? 0.33f : 0.25f);

		// viewport and projection setup
		gl.glViewport(0, 0, width, height);
		// Only the projection matrix is reset here; the modelview matrix is left as it is.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
	    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);
		// With depth testing off, draw order alone decides what lands on top, which is why
		// drawFrame's sequence matters.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Standard alpha blending, so transparent parts of the sprites show what was drawn
		// earlier.
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); 
	
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// bottom = height and top = 0, so y = 0 maps to the top edge for geometry drawn through
		// the matrix stack.
		GLU.gluOrtho2D(gl, 0, width, height, 0);
			
        // Read again after texture loading, which can take time, so the drop timers below start
        // from now.
        lastUpdateTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);

		// All 400 slots are seeded, so raising streakCount later through preferences needs no
		// reseeding.
		randomizeStreaks(400, width, height);
		
		// All 100 drops are seeded. Start times are spread over [now, now + dropLifetime), so
		// splashes begin staggered rather than all at once.
		for (int i = 0; i < 100; i++) {
			dropPositions[i][0] = random.nextFloat() * width;
			dropPositions[i][1] = random.nextFloat() * height;
			dropPositions[i][2] = random.nextFloat() * 2.0f + 0.8f;
			dropTimers[i] = lastUpdateTime + (long) (random.nextFloat() * dropLifetime);
		}
		
        // init the system
		initialized = true;
    }
	
	@Override
	public final void onPreferenceChanged(SharedPreferences preferences, String key) {
        // A null key and the rain keys are handled like fps_setting, so every derived value is
        // recomputed. An unrecognised fps string leaves targetFps and touchStrength as they were.
        if (key == null || "fps_setting".equals(key) || "rain_speed".equals(key) || "rain_amount".equals(key)) {
        	// The rain settings are read back in the display form that release() saves.
        	String speedSetting = preferences.getString("rain_speed", "Medium");
        	// Each name is compared ignoring case, so "Medium" matches MEDIUM; a string that
        	// matches nothing leaves rainSpeed unchanged.
        	for (AnimationSpeed speed : AnimationSpeed.values()) {
        		if (speed.name().equalsIgnoreCase(speedSetting)) {
        			rainSpeed = speed;
        		}
        	}
        	String amountSetting = preferences.getString("rain_amount", "Drizzle");
        	for (RainIntensity amount : RainIntensity.values()) {
        		if (amount.name().equalsIgnoreCase(amountSetting)) {
        			rainAmount = amount;
        		}
        	}
        	// Each touchStrength times its fps gives 0.84: for example 0.035 × 24 and 0.014 × 60.
        	// The pull per second is therefore the same at every rate.
        	String fpsSetting = preferences.getString("fps_setting","Smooth (24 FPS)");
        	if ("Maxed Out (Not Recommended)".equals(fpsSetting)) {
        		targetFps = 60;
        		touchStrength = 0.014f;
        	} else if ("Smoothest (30 FPS)".equals(fpsSetting)) {
            	targetFps = 30;
            	touchStrength = 0.028f;
            } else if ("Smooth (24 FPS)".equals(fpsSetting)) {
            	targetFps = 24;
            	touchStrength = 0.035f;
            } else if ("Medium (20 FPS)".equals(fpsSetting)) {
            	targetFps = 20;
            	touchStrength = 0.042000003f;
            } else if ("Efficient (15 FPS)".equals(fpsSetting)) {
            	targetFps = 15;
            	touchStrength = 0.056f;
            } else if ("Most Efficient (10 FPS)".equals(fpsSetting)) {
            	targetFps = 10;
            	touchStrength = 0.08400001f;
            }
        	// For example 60 fps gives 16 ms, 30 gives 33 and 10 gives 100.
        	frameInterval = 1000/targetFps;
        	
        	intense = false;
        	switch (rainSpeed) {
		        case SLOW:
		        	dropSpeed = 0.025f;
		        	break;
		        case MEDIUM:
		        	dropSpeed = 0.045f;
		        	break;
		        case FAST:
		        	dropSpeed = 0.08f;
		        	break;
		        case FASTER:
		        	dropSpeed = 0.12f;
		        	break;        
		        case FASTEST:
		        	dropSpeed = 0.15f;
		        	break;   
		        case INTENSE:
		        	intense = true;
		        	break;
		        default:
		        	break;
			}
        	// Keeps speed per second the same at any frame rate. MEDIUM at 30 fps gives 0.045 ×
        	// 0.8 = 0.036 per frame, which is 1.08 heights per second, the same as 0.045 at 24.
        	dropSpeed *= 24.0f/targetFps;
        	
        	// NONE clears dropsEnabled but keeps the previous streakCount.
        	switch (rainAmount) {
        		case NONE:
        			dropsEnabled = false;
        			break;
		        case DROPS:
		        	streakCount = 60;
		        	dropsEnabled = true;
		        	break;
		        case DRIZZLE:
		        	streakCount = 120;
		        	dropsEnabled = true;
		        	break;
		        case LOTS:
		        	streakCount = 180;
		        	dropsEnabled = true;
		        	break;
		        case DOWNPOUR:
		        	streakCount = 240;
		        	dropsEnabled = true;
		        	break;
		        case TORRENTIAL:
		        	streakCount = 300;
		        	dropsEnabled = true;
		        	break;
		        case HURRICANE:
		        	streakCount = 400;
		        	dropsEnabled = true;
		        	break;
		        default:
		        	break;
			}
        }
        // Runs for every key, including ones the branch above ignores.
        callback.setTouchEventsEnabled(needsRedraw || mistPaused);
	}
    
    @Override
	public final void onTouch(MotionEvent event) {
    	// Down and move both record the position; only down starts the pull, and up ends it and
    	// starts the fade.
    	if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		touchX = event.getX();
    		touchY = event.getY();
    		touchDown = true;
    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
    		touchDown = false;
    		lastTouchUpTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
    	} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
    		touchX = event.getX();
    		touchY = event.getY();
    	}
    }
   
    /**
     * Draws back to front: rain backdrop, back drops, back and middle streaks and the wind overlay
     * from rainLayer, then the background, then front drops, front streaks and mist. It ends by
     * sleeping off the rest of frameInterval.
     */
    @Override
    public final void drawFrame(GL10 gl, int width, int height) {
		// False during onSurfaceChanged and after release, so nothing is drawn then.
		if (!initialized) {
			return;
		}
		// The frame is spent retrying texture loads and draws nothing.
		if (!texturesLoaded) 
		{
			reloadTextures(gl);
			return;
		}
		// Recomputed from the height passed in on each frame.
		dropScale = (height / 210.0f) * (landscape ? 0.60f : 0.50f); 
        splashScale = (height / 210.0f) * (landscape ? 0.33f : 0.25f);
        currentTime = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        frameLag = lastUpdateTime - currentTime;
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
        // The overlay drawer is reset every frame before its two uses below.
        mist.setBounds(width, height);
        mist.reset();

		rainLayer.bind(gl);		
        // Mode 0 draws frame 1 and mode 1 draws frame 0. Each draw call here is followed by
        // drawTexture calls that read rainLayer's drawWidth, drawHeight and offsets.
        switch (layerMode) {
            case 0: 
            	rainLayer.draw(gl, 1, width, height);
            	break;
            case 1: 
            	rainLayer.draw(gl, 0, width, height);
            	break;
        }
		SpriteTexture.drawTexture(gl, rainLayer.offsetX, rainLayer.offsetY, rainLayer.drawWidth, rainLayer.drawHeight);

		if (drawDrops) {
			// Back drops cover the first three quarters of dropCount.
			for (int i = 0; i < (dropCount*3)/4; i++) {
				// A drop whose start time is still ahead stays hidden.
				if (dropTimers[i] <= currentTime) {
					// When its splash has run longer than the animation, the drop gets a new
					// random start delay and position and is not drawn this frame.
					if (currentTime - dropTimers[i] > rainLayer.getAnimation(dropType).getDuration()) {
						dropTimers[i] = currentTime + (long) (random.nextFloat() * dropLifetime);
						dropPositions[i][0] = random.nextFloat() * width;
						dropPositions[i][1] = random.nextFloat() * height;
					} else {
						// While touching, each frame removes touchStrength × |1 - dx/width| of the
						// offset. With width 1000, drop x 600 and touch x 400, dx is 200, the
						// factor is 0.8, and x moves by -5.6 to 594.4. Using height - touchY
						// compares the drop with a y measured from the bottom.
						if (touchDown) {
							float touchDx = dropPositions[i][0] - touchX;
							float touchDy = dropPositions[i][1] - (height - touchY);
							float touchDistX = Math.abs(1 - touchDx/width);
							dropPositions[i][0]+= -touchDx*(touchDistX*touchStrength); 
							float touchDistY = Math.abs(1 - touchDy/height);
							dropPositions[i][1]+= touchDistY*touchStrength*-touchDy;
						} else if (currentTime - lastTouchUpTime < touchWindow) {
							long touchTime = currentTime - lastTouchUpTime;
							float touchDx = dropPositions[i][0] - touchX;
							float touchDy = dropPositions[i][1] - (height - touchY);
							float touchDistX = (1 - ((float)touchTime/touchWindow)) * Math.abs(1 - touchDx/width);
							dropPositions[i][0]+= -touchDx*(touchDistX*touchStrength); 
							float touchDistY = (1 - ((float)touchTime/touchWindow)) * Math.abs(1 - touchDy/height);
							dropPositions[i][1]+= touchDistY*touchStrength*-touchDy; 
						}	
						// Back drops are drawn at 0.8 times their size factor; front drops use
						// 1.2.
						rainLayer.drawAnimation(dropType, gl, dropTimers[i], currentTime, dropPositions[i][0], dropPositions[i][1], width, height, 0.8f * dropPositions[i][2]);
					}
				}
			}
		}

		if (dropsEnabled) {
			if (intense) {
				// Intense mode moves nothing: every active streak jumps to a fresh random spot
				// each frame.
				randomizeStreaks(streakCount, width, height);
			} else {
				// Pixels per frame for the front layer. At height 1000 with MEDIUM at 24 fps it is
				// 45, so back, middle and front move 13.5, 27 and 45.
				float rawVel = dropSpeed * height;
				// The growth factor per frame is at most 1 + 0.02/targetFps for the back layer,
				// with larger limits for nearer layers.
				updateStreaks(0, streakCount/4, 0.3f * rawVel, 1.0f + 0.02f/targetFps * random.nextFloat(), width, height);
				updateStreaks(streakCount/4, streakCount/2, 0.6f * rawVel, 1.0f + 0.03f/targetFps * random.nextFloat(), width, height);
				updateStreaks(streakCount/2, streakCount, rawVel, 1.0f + 0.04f/targetFps * random.nextFloat(), width, height);
            }
			// Back streaks use frame 4 and middle streaks frame 6. Each is drawn half a sprite
			// high plus the sprite height times its length factor.
			rainLayer.draw(gl, 4, width, height);
			// back layer			
			for (int i = 0; i < streakCount/4; i++) {
				SpriteTexture.drawTexture(gl, streakPositions[i][0], streakPositions[i][1], rainLayer.drawWidth, rainLayer.drawHeight/2 + rainLayer.drawHeight * streakPositions[i][2]);
			}	
			rainLayer.draw(gl, 6, width, height);
			// middle layer
			for (int i = streakCount/4; i < streakCount/2; i++) {
				SpriteTexture.drawTexture(gl, streakPositions[i][0], streakPositions[i][1], rainLayer.drawWidth, rainLayer.drawHeight/2 + rainLayer.drawHeight * streakPositions[i][2]);
			}
		}
		
		if (drawWind) {
			// The overlay strip is scaled by dropScale, then mist.draw takes lastUpdateTime and
			// currentTime as its time range.
			rainLayer.drawScaled(gl, 2, width, height, dropScale);
        	mist.draw(gl, rainLayer, windDirection, lightColor, lastUpdateTime, currentTime);
		}
		
		rainLayer.unbind(gl);
	    
		// The background is drawn after the back rain pass, so it lands on top of it where it is
		// not transparent.
		backgroundLayer.bind(gl);
		// draw background
		backgroundLayer.draw(gl, landscape ? 1 : 0, width, height);
		if (landscape) {
			SpriteTexture.drawTexture(gl, backgroundLayer.offsetX, backgroundLayer.offsetY, backgroundLayer.drawWidth, backgroundLayer.drawHeight);
		} else {
	    	// Half the overflow of the image past the screen width. With drawWidth 1600 and width
	    	// 1000 it is 300, so parallax 0 shifts by +150, 0.5 by 0 and 1 by -150.
	    	float panOffset = (backgroundLayer.drawWidth - width) / 2f;
	    	float offset = (0.5f - parallax) * panOffset;
	    	SpriteTexture.drawTexture(gl, offset + backgroundLayer.offsetX, backgroundLayer.offsetY, backgroundLayer.drawWidth, backgroundLayer.drawHeight);
		}

		backgroundLayer.unbind(gl);
		// draw foreground drops, streaks and mist
		if (drawDrops || drawMist || dropsEnabled) {
			rainLayer.bind(gl);
			if (drawDrops) {
				// Front drops use the same timing and pull rules as the back drops; with dropCount
				// 60 they are indices 45 to 59.
				for (int i = (dropCount*3)/4; i < dropCount; i++) {
					if (dropTimers[i] <= currentTime) {
						if (currentTime - dropTimers[i] > rainLayer.getAnimation(dropType).getDuration()) {
							dropTimers[i] = currentTime + (long) (random.nextFloat() * dropLifetime);
							dropPositions[i][0] = random.nextFloat() * width;
							dropPositions[i][1] = random.nextFloat() * height;
						} else {
							if (touchDown) {
								float touchDx = dropPositions[i][0] - touchX;
								float touchDy = dropPositions[i][1] - (height - touchY);
								float touchDistX = Math.abs(1 - touchDx/width);
								dropPositions[i][0]+= -touchDx*(touchDistX*touchStrength); 
								float touchDistY = Math.abs(1 - touchDy/height);
								dropPositions[i][1]+= touchDistY*touchStrength*-touchDy;
							} else if (currentTime - lastTouchUpTime < touchWindow) {
								long touchTime = currentTime - lastTouchUpTime;
								float touchDx = dropPositions[i][0] - touchX;
								float touchDy = dropPositions[i][1] - (height - touchY);
								float touchDistX = (1 - ((float)touchTime/touchWindow)) * Math.abs(1 - touchDx/width);
								dropPositions[i][0]+= -touchDx*(touchDistX*touchStrength); 
								float touchDistY = (1 - ((float)touchTime/touchWindow)) * Math.abs(1 - touchDy/height);
								dropPositions[i][1]+= touchDistY*touchStrength*-touchDy; 
							}
							rainLayer.drawAnimation(dropType, gl, dropTimers[i], currentTime, dropPositions[i][0], dropPositions[i][1], width, height, 1.2f * dropPositions[i][2]);
						}
					}
				}
			}
			
			if (dropsEnabled) {
				// draw front layer
				rainLayer.draw(gl, 5, width, height);
				// Front streaks use frame 5, except the last seven, which use frame 7 and are 3
				// pixels wider. With streakCount 120 that is indices 60 to 112, then 113 to 119.
				for (int i = streakCount/2; i < streakCount-7; i++) {
					SpriteTexture.drawTexture(gl, streakPositions[i][0], streakPositions[i][1], rainLayer.drawWidth + 2, rainLayer.drawHeight + rainLayer.drawHeight * streakPositions[i][2]);
				}	
				rainLayer.draw(gl, 7, width, height);
				for (int i = streakCount-7; i < streakCount	; i++) {
					SpriteTexture.drawTexture(gl, streakPositions[i][0], streakPositions[i][1], rainLayer.drawWidth + 3, rainLayer.drawHeight + rainLayer.drawHeight * streakPositions[i][2]);
				}
			}
			
			if (drawMist) {
				rainLayer.drawScaled(gl, 2, width, height, splashScale);
	        	// setOffsetY returns the drawer so draw can be chained. It lifts the mist by 5% of
	        	// the strip's drawn height, and the mist uses its own direction and colour.
	        	mist.setOffsetY(-0.05f * rainLayer.drawHeight).
	        		draw(gl, rainLayer, splashDirection, splashColor, lastUpdateTime, currentTime);
			}
			
			rainLayer.unbind(gl);
		}

		// Sleeps off what is left of the frame budget. With 41 ms per frame and 12 ms spent it
		// sleeps 29 ms; a frame that ran over does not sleep. An interrupt only ends the sleep
		// early.
		long elapsed = TimeUnit.MILLISECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS) - currentTime;
		if (elapsed < frameInterval) {
			try {
				Thread.sleep(frameInterval - elapsed);
			} catch (InterruptedException e) {
			}
		}
    }
}
