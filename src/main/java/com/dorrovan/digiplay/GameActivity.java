package com.dorrovan.digiplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrovan.pokerextra.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameActivity extends Activity {
	/**
	 * SharedPreferences file name used by getSharedPreferences, clearStorage, loadStorage and
	 * saveStorage.
	 */
	private static final String STORAGE_FILE = "digiplayPrefs";

	GameView gameView;
	AssetManager mAssets;
	/**
	 * Cache for supportsNPOT: -1 means not yet queried, 1 means supported, and 0 means unsupported
	 * or the query failed.
	 */
	static int npotExtension = -1;
	static public ExecutorService threadPool = Executors.newCachedThreadPool();
	Handler handler;
	/**
	 * postAsyncEvent reads this to decide whether to call gameView.processBackground itself. It is
	 * volatile so that a write from throwException on another thread is seen.
	 */
	volatile boolean paused;
	RelativeLayout rootContainer;
	EditText inputText;
	boolean ignoreTextReset;
	/**
	 * Guards loadingDialog inside setLoadingScreen's UI-thread runnable.
	 */
	final Object loadingDialogLock = new Object();
	Dialog loadingDialog;
	/**
	 * Static, so once one report without "[NF]" has been thrown, every later throwException call
	 * returns at once.
	 */
	static boolean crashAlreadyCaught = false;
	boolean firstResume;
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I = this;
		// The return value is discarded; the call only reads storage through I.
		getDeviceId_2();
		Facebook.init(this, savedInstanceState);
        initialize();
		try {
			checkNotificationId(getIntent());
		}catch(Exception e) {
			
		}
		// getDPI reads this static, so it depends on onCreate having run first.
		GameActivity.displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(GameActivity.displayMetrics);
		// Deferred link data is handed to handleAppLinkData, which stores it as the referrer.
		Facebook.I.fetchDeferredAppLinkData(I, new Facebook.ApplinkDataCompletionHandler() {

			@Override
			void onDeferredAppLinkDataFetched(Uri appLinkData) {
				handleAppLinkData(appLinkData);
			}
			
        });
		// Hides the status bar and navigation bar for fullscreen play.
		getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
     );
	}
	
	private void handleAppLinkData(Uri deeplinkUri) {
		try {
			// A null link is ignored, and any exception from setReferrer is swallowed.
			if(deeplinkUri != null) {
				String ref = deeplinkUri.toString();
				ReferrerReceiver.setReferrer(I, ref);
			}			
		}catch(Exception e) {
			
		}
		
	}
	public void initialize() {
		mAssets = getAssets();

		gameView = new GameView(this);
		handler = new Handler();

		// requestWindowFeature has to come before setContentView at the end of this method; it is
		// wrapped because it throws once content is set.
		try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch(Exception e) {}

		rootContainer = new RelativeLayout(GameActivity.this);

		inputText = new EditText(this);
		inputText.setText("");
		inputText.setMinLines(1);
		inputText.setMaxLines(1);
		inputText.setFocusable(true);
		// With zero height the field stays invisible but can still take focus and receive IME
		// input.
		inputText.setHeight(0);
		// Visible-password variation plus the no-suggestions flag, and IME_FLAG_NO_EXTRACT_UI
		// below, which stops the full-screen extract editor from appearing in landscape.
		inputText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		inputText.setImeOptions(inputText.getImeOptions()|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		rootContainer.addView(inputText);

		inputText.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				inputText.requestFocus();
				if(ignoreTextReset) return;
			}

			// Posts each character in [start, start+count) as a key event and skips NUL
			// characters. For example, typing "b" after "a" gives start=1 and count=1, so only 'b'
			// is posted. setText("hi") posts 'h' and then 'i'.
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				int i;
				for(i=start;i < start+count;i++)
				{
					char c=s.charAt(i);
					if(c == 0) continue;
					postKeyEvent(c);
				}
			}

			// After every change the whole text is posted as well, so native code receives both
			// the per-character events and the full string.
			public void afterTextChanged(Editable s)
			{
				String str=s.toString();
				postCurrentText(str);
			}
		});

		inputText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
			{
				// Only key-down events are posted. Delete is reported as 8 instead of Android's
				// key code, and other codes pass through unchanged. Returning false lets the
				// EditText handle the key too, so a delete also edits the text and triggers
				// afterTextChanged.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
					int k = keyCode;
					if (k == KeyEvent.KEYCODE_DEL) k = 8;
					postKeyEvent(k);
				}
				return false;
			}
		});

		inputText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Done action is posted as -66 and consumed; any other action is left to the
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					postKeyEvent(-66);
					return true;
				}

				return false;
			}
		});

		// gameView is added after inputText, so it is drawn on top and covers the hidden field.
		rootContainer.addView(gameView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		// The keyboard starts hidden; setKeyboard(true) is what shows it.
		getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		setContentView(rootContainer);
	}
	
	/**
	 * Runs on the UI thread because it is reached from static callers such as setKeyboardWithText.
	 * A null text clears the field, and the cursor is placed at the end. Setting the text fires
	 * the TextWatcher, so the new characters are also posted as key events.
	 */
	public void setInputTextParams(final String text)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				inputText.setText(text!= null ? text : "");

				inputText.setSelection(text != null ? text.length() : 0);
			}
		});
	}

	/**
	 * An out-of-range location is clamped to the end. With text "abc", both 7 and -1 become 3.
	 */
	public void setInputTextCursorLocation(final int loc) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int l = loc;
				if(l < 0 || l>inputText.getText().length()) {
					l = inputText.getText().length();
				}
				inputText.setSelection(l);
			}
		});
        
		
	}
	
	/**
	 * The native call runs later, when whoever drains gameView.asyncEvents gets to it, not inside
	 * the listener that produced the key.
	 */
	void postKeyEvent(final int key) {
		postAsyncEvent(new AsyncEvent() {
			
			@Override
			public void handleAsync() {
				GameActivity.haxeOnKeyboard(1, key);
			}
		});
	}
	void postCurrentText(final String str) {
		postAsyncEvent(new AsyncEvent() {
			
			@Override
			public void handleAsync() {
				GameActivity.haxeOnKeyboardTextChange(str);
			}
		});
	}
	protected FrameLayout.LayoutParams createLayoutParams () {
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		return layoutParams;
	}
	
	/**
	 * Parses the SDK level from the string field Build.VERSION.SDK.
	 */
	public int getVersion() {
		return Integer.parseInt(Build.VERSION.SDK);    
	}
	
	/**
	 * Does nothing below API 11. Otherwise it finds setSystemUiVisibility by reflection, clears
	 * the flags with 0 and then sets LOW_PROFILE. Any reflection failure is ignored.
	 */
	protected void hideStatusBar() {

		
		if( getVersion() < 11 ) {
			return;
		}
		
		View view = getWindow().getDecorView();
		Class viewClass = View.class;
		try {
			Class paramTypes[] = new Class[1];
			paramTypes[0] = Integer.TYPE;
			Method sysUiMethod = viewClass.getMethod("setSystemUiVisibility", paramTypes);
			Object params[] = new Object[1];
			params[0] = 0;
			sysUiMethod.invoke(view, params);
			params[0] = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			sysUiMethod.invoke(view, params);
		} catch(Exception e) {
		}
	}

	@Override 
	protected void onPause() {
		 super.onPause();
		 
		 // The keyboard is closed before sound and the view are paused, and a failure here does
		 // not stop the rest of onPause.
		 try {setKeyboard(false);} catch(Exception e) {}
		 
		 
		Sound.onPause();
		gameView.onPause();
	}
	@Override 
	protected void onResume() {
		super.onResume();
		I = this;
		Sound.onResume();
		gameView.onResume();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	}
	@Override
	protected void onDestroy() { 
		Log.i("GameActivity", "--- onDestroy");
		IAP.destroyService(this);
		super.onDestroy();
		
		// Exiting after super.onDestroy ends the process, so static state such as I,
		// crashAlreadyCaught and npotExtension starts fresh on the next launch.
		System.exit(0);
		
	}
	public void onNewIntent(Intent intent) {
		try {
			checkNotificationId(intent);
		}catch(Exception e) {
			
		}
	}
	/**
	 * Null until onCreate runs; most static helpers below dereference it without a check.
	 */
	static GameActivity I;
	public static GameActivity getInstance() {
		return I;
	}

	static DisplayMetrics displayMetrics;

	public static native void haxeOnKeyboard(int action, int code);
	public static native void haxeOnKeyboardTextChange(String text);
	
	public static native void haxeOnHttpResponse(long handle, byte[] response);
	public static native void haxeOnTCPSocketEvent(long handle, int type, byte[] arg1, int arg2);
	public static native void haxeOnIAP(int success, boolean firstTime, String id);
	public static native void haxeOnInit(boolean firstInit);

	public static native void haxeOnBackPressed();
	
	public static native void haxeOnPoll(boolean stop);
	
	public static native void haxeOnPointerMove(float x, float y);
	public static native void haxeOnPointerDown(float x, float y);
	public static native void haxeOnPointerUp(float x, float y);
	
	public static native void haxeOnResize(int width, int height);
	
	public static native void haxeOnResume();
	public static native void haxeOnPause();
	public static native void haxeOnKeyboardInput(String s);
	
	boolean catchBackButton;
	
	/**
	 * The add happens under the list's own lock because the list is drained elsewhere. While
	 * paused, processBackground is called directly so queued events are still handled. If gameView
	 * is null, the event is dropped.
	 */
	public void postAsyncEvent(AsyncEvent event) {
		if (gameView != null) {
			synchronized(gameView.asyncEvents) {
				gameView.asyncEvents.add(event);
			}
			
			if(paused) gameView.processBackground();
		}
	}
	public static boolean hasPreserveContext() {
		return getInstance().gameView.hasPreserveContext;
	}
	/**
	 * Takes the first public method whose name matches, whatever its parameter types, and invokes
	 * it on object, which is null for static methods. It returns null when nothing matches or when
	 * anything throws, which looks the same as a method that returns null.
	 */
	private static Object CallMethod(Class iclass, String methodName, Object[] args, Object object)
    {
       try{
       	Method[] allMethods = iclass.getMethods();
       	Method m = null;
       	for(Method mi : allMethods) {
       		if(mi.getName().equals(methodName)) {
       			m = mi; break;
       		}
       	}
        if(m == null) return null;
        return m.invoke(object, args);
       }catch(Exception e) {
       	
       }
       return null;
    }

	public void onStart() {
		super.onStart();
		if (Facebook.I != null) {
			Facebook.I.onStart();
		}
	}

	public void onStop() {
		super.onStop();
		if (Facebook.I != null) {
			Facebook.I.onStop();
		}
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is handed to gameView.queueEvent rather than forwarded inline.
		gameView.queueEvent(new Runnable() {
			public void run() {
				if (Facebook.I != null) {
					Facebook.I.onActivityResult(requestCode, resultCode, data);
				}
			}
		});
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Facebook.I != null) {
			Facebook.I.onSaveInstanceState(outState);
		}
	}

	public void onBackPressed() {
		System.out.println("---back pressed ---");
		// When native code has turned on catchBackButton, back presses go to haxeOnBackPressed and
		// the activity stays open; otherwise the default behaviour finishes it.
		if (catchBackButton) {
			postAsyncEvent(new AsyncEvent()
			{
				public void handleAsync()
				{
					haxeOnBackPressed();
				}
			});
		} else {
			super.onBackPressed();
		}
	}
	
	public void createLikeButton(int x, int y, String size) {
	}
	public void removeLikeButton() {
	}
	public static void googlePlusButtonStart()
	{
	}
	public static void googlePlusButtonFinish()
	{
	}
	static InputStream getAssetStream(String filename) throws IOException {
		return getInstance().mAssets.open(filename, AssetManager.ACCESS_BUFFER);
	}
	
	static AssetFileDescriptor getAssetFileDescriptor(String filename)  throws Exception{
		return getInstance().mAssets.openFd(filename);
	}
	
	
	/**
	 * The array is sized from available() and filled with one read. On IOException the error is
	 * logged and null is returned.
	 */
	public static byte[] getResource(String filename) {
		try {
			InputStream inp = getAssetStream(filename);
			byte[] ret = new byte[inp.available()];
			inp.read(ret);
			inp.close();
			return ret;
		} catch(IOException e) {
			Log.e("GameActivity", "getResource:"+e.toString());
		}
		return null;
	}
	
	static boolean supportsNPOT() {
		// The first call reads the GL extension string and caches the result. Any exception, for
		// example a null GameView.gl, caches 0, so later calls answer false without querying
		// again.
		if(npotExtension == -1) {
			try {
				String extensions = GameView.gl.glGetString(GL10.GL_EXTENSIONS);
				System.out.println("OPENGL: "+extensions);
				if(extensions.indexOf("GL_ARB_texture_non_power_of_two") != -1 || extensions.indexOf("GL_OES_texture_npot") != -1) {
					npotExtension = 1;
				} else {
					npotExtension = 0;
				}
				System.out.println("OPENGL: npot support="+npotExtension);
			} catch(Exception e) {
				npotExtension = 0;
				e.printStackTrace();
			}
		}
		if(npotExtension == 1) return true;
		return false;
	}
	/**
	 * Returns the smallest power of two that is at least n: 100 gives 128, 128 gives 128, and 0 or
	 * 1 gives 1.
	 */
	static int Pow2Size( int n ) {
		int i = 1;
	    while (i < n) i*=2;
	    return i;
	}
	
	/**
	 * Shared options object; loadTexture and decodeTexture set its fields before each decode.
	 */
	static BitmapFactory.Options factoryOpts = new BitmapFactory.Options();
	/**
	 * A null bitmap is reported as all zeros. Without NPOT support the storage is padded: a
	 * 300x200 bitmap gets a 512x256 texture, and the pixels are copied into its corner at (0,0).
	 * Native code receives both the bitmap size and the surface size. If glGenTextures yields 0,
	 * nothing is uploaded, but the completion callback still fires with texture 0.
	 */
	static void completeLoadTexture(int textureId, Bitmap bitmap)
	{
		int ow, oh, oiw, oih;

		if(bitmap == null) {
			GameActivity.haxeCompleteTexture(textureId, 0, 0, 0, 0, 0);
			return;
		}

		ow=bitmap.getWidth();
		oh=bitmap.getHeight();

		oiw = supportsNPOT() ? ow : Pow2Size(ow);
		oih = supportsNPOT() ? oh : Pow2Size(oh);
		
		GL10 gl = GameView.gl;
		int[] glTextures = new int[1];
			gl.glGenTextures(1, glTextures, 0);
			int glTexture = glTextures[0];
		if(glTexture != 0) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, glTexture);
			
			// Passing null data allocates storage at the padded size without pixels; texSubImage2D
			// then fills in only the bitmap's area.
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, oiw, oih, 0, GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE, null);
			
			
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D,0, 0,0, bitmap);
			gl.glFlush();
		}


		GameActivity.haxeCompleteTexture(textureId,glTexture,ow,oh,oiw,oih);
	}

	static native void  haxeCompleteTexture(int inId, int inTextureID, int inWidth, int inHeight, int inSurfaceWidth, int inSurfaceHeight);
	
	/**
	 * URLs return without any completion callback. For assets, a decode or upload exception is
	 * reported as a failed texture. The bitmap is recycled in finally, after completeLoadTexture
	 * has already uploaded it.
	 */
	public static void loadTexture(int textureId, String filename) {
		if(filename == null) return;
		if (filename.startsWith("http://") || filename.startsWith("https://")) {
			// remote textures are not loaded here
		} else {
			System.out.println("******************** "+filename);
			Bitmap bitmap=null;
			InputStream is=null;
			try
			{
				is = getAssetStream(filename);

				if(is != null) {
					factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					factoryOpts.inPurgeable = true;
					bitmap=BitmapFactory.decodeStream(is, null, factoryOpts);
					completeLoadTexture(textureId, bitmap);
				}
			}
			catch(Exception e)
			{
				completeLoadTexture(textureId, null);
			}
			finally
			{
				try{if(is != null) is.close();}catch(Exception e){}

				if(bitmap!=null) bitmap.recycle();
			}
		}
	}
	
	/**
	 * Byte-array version of loadTexture's asset path. Null bytes are reported as a failure at
	 * once, and the bitmap is recycled after upload.
	 */
	public static void decodeTexture(int textureId, byte[] bytes) {
		if (bytes == null) {
			completeLoadTexture(textureId, null);
			return;
		}
		Bitmap bitmap=null;
		try
		{
			factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			factoryOpts.inPurgeable = true;
			bitmap=BitmapFactory.decodeStream(new ByteArrayInputStream(bytes), null, factoryOpts);
			completeLoadTexture(textureId, bitmap);
		}
		catch(Exception e)
		{
			completeLoadTexture(textureId, null);
		}
		finally
		{
			if(bitmap!=null) bitmap.recycle();
		}        


	}
	
	

	/**
	 * The socket is keyed by the native ref. closeSocket and writeSocket find it through getByThiz
	 * and ignore refs they cannot find.
	 */
	public static void createSocket(long ref, String address, int port) {
		new TCPSocket(ref).connect(address, port);
	}


	public static void closeSocket(long ref) {
		TCPSocket sock = TCPSocket.getByThiz(ref);
		if(sock != null) {
			sock.close();
		}
	}


	public static void writeSocket(long ref, byte[] buffer, int outlen) {
		TCPSocket sock = TCPSocket.getByThiz(ref);
		if(sock != null) {
			sock.write(buffer, outlen);
		}
	}
	/**
	 * Returns 0 for no network, 1 for a non-Wi-Fi connection and 2 for Wi-Fi. A network that is
	 * still connecting already counts as connected.
	 */
	public static int getInternetConnectionState() {
		ConnectivityManager cm =
		        (ConnectivityManager) I.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return 0;
		}
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&
		                      activeNetwork.isConnectedOrConnecting();
		if (isConnected) {
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return 2;
			else
				return 1;
		} else {
			return 0;
		}
	}
	/**
	 * Any failure, such as a missing vibrator service, is ignored.
	 */
	public static void vibrate(int millis) {
		try {
			Vibrator v = (Vibrator) I.getSystemService(Activity.VIBRATOR_SERVICE);
			v.vibrate(millis);
		} catch(Exception e) {
			
		}
	}
	
	public static SharedPreferences getSharedPreferences()
	{
		return I.getSharedPreferences(GameActivity.STORAGE_FILE, Activity.MODE_PRIVATE);
	}
	/**
	 * Writes an empty string instead of removing the key, so loadStorage returns "" both for
	 * cleared keys and for missing ones. commit writes synchronously.
	 */
	public static void clearStorage(String key)
	{
		SharedPreferences storage = I.getSharedPreferences(GameActivity.STORAGE_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(key, "");
		editor.commit();
	}
	public static String loadStorage(String key)
	{
		SharedPreferences storage = I.getSharedPreferences(GameActivity.STORAGE_FILE, Activity.MODE_PRIVATE);
		return storage.getString(key, "");
	}

	public static void saveStorage(String key,String value)
	{
		SharedPreferences storage = I.getSharedPreferences(GameActivity.STORAGE_FILE, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Returns null if reading the referrer throws.
	 */
	public static String getInstallSource() {
		try {
			return ReferrerReceiver.getReferrer(I);
		}catch(Exception e) {
			return null;
		}
	}
	static boolean isKeyboardOpen = false;
	
	/**
	 * Opens DigiplayInputActivity with request code 991 and closes it later with finishActivity on
	 * the same code.
	 */
	public static void setKeyboardActivity(boolean active) {
		isKeyboardOpen = active;
		if (active) {
			Intent i = new Intent(I, DigiplayInputActivity.class);
			I.startActivityForResult(i, 991);
			
		} else {
			
			I.finishActivity(991);
			
		}
	}
	/**
	 * Always hides the IME first and then, if active, forces it to show. The new state is recorded
	 * both in isKeyboardOpen and in GameApplication.
	 */
	public static void setKeyboard(boolean active)
	{
		isKeyboardOpen = active;
		((GameApplication) I.getApplication()).setKeyboard(active);
		InputMethodManager imm = (InputMethodManager)I.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(I.gameView.getWindowToken(), 0);

		if(active)
		{
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	public static void setKeyboardWithText(boolean active, String text) {
		I.setInputTextParams(text);
		setKeyboard(active);
	}
	
	public static void setCursorLocation(int loc) {
		I.setInputTextCursorLocation(loc);
		
	}
	/**
	 * isKeyboardOpen is also written by setKeyboard and setKeyboardActivity, so the branch taken
	 * here depends on whichever of them ran last.
	 */
	public static void toggleKeyboard() {
		
		if (!isKeyboardOpen) {
			Intent i = new Intent(I, DigiplayInputActivity.class);
			I.startActivityForResult(i, 991);
			isKeyboardOpen = true;
			
		} else {
			
			I.finishActivity(991);
			isKeyboardOpen = false;
			
		}
		
	}
	

	public static void showInterstitialAd()
	{
	}

	public static void showRewardedAd()
	{
	}

	public static void openURL(String url)
	{
		// Null or empty URLs are ignored, and a failure to start an activity, such as no app
		// handling the URL, is only logged.
		if(url == null || url.length() == 0) return;
		Intent in = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
		try {
			I.startActivity(in);
		} catch(Exception e) {
			Log.e("GameActivity", e.toString());
		}
	}
	public static void share(String message) {
		if(message == null || message.length() == 0) return;
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");
		
		try {
			I.startActivity(sendIntent);
        } catch(Exception e) {
        	Log.e("GameActivity", e.toString());
        }
	}
	public static void catchBackButton(boolean doCatch) {
		
		I.catchBackButton = doCatch;
		
	}
	/**
	 * The work is posted to the UI thread. Showing only creates a dialog if none exists and the
	 * activity is not finishing, so repeated true calls leave a single dialog. Hiding clears the
	 * field before dismissing, and dismiss errors are ignored.
	 */
	public static void setLoadingScreen(final boolean visible) {
		
		I.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				synchronized(I.loadingDialogLock) {
					
					if(visible) {
						if(I.loadingDialog == null && !I.isFinishing()) {
							I.loadingDialog = new Dialog(I, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							I.loadingDialog.setContentView(R.layout.digiplay_launch_image);
		
							
							I.loadingDialog.show();
							
						}
					} else {
						if(I.loadingDialog != null) {
							Dialog toHide = I.loadingDialog;
							I.loadingDialog = null;
							if(toHide.isShowing()) {
								try {
									toHide.dismiss();
								} catch(Exception e) {}
							}
						}
					}
				}
			}
		});
	
	}
	
	/**
	 * Returns the stored key, or "" if nothing has been saved under it.
	 */
	public static String getDeviceId_2() {
		return loadStorage("storedDeviceKey");
		
	}
	public static String getFlavor() {
		
		return
		"defaultApi";
		
	}
	public static String getInstallerId() {
		return I.getPackageManager().getInstallerPackageName(I.getPackageName());
	}
	public static String doEncryptedAES(String data, String key) {
		return AES.doEncryptedAES(data, key);
	}
	public static String getOneSignalId() {
		return loadStorage("@onesignal-uid");
	}
	public static String getSecureAndroidId() {
		return Settings.Secure.getString(I.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	public static String getMacAddress() {
		return ((WifiManager)I.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
	}
	public static String getDefaultLanguage() {
		return Locale.getDefault().getLanguage();
		
	}
	public static void webviewClose() {
		DigiplayWebView.close();
	}
	public static void webviewLoadLocal(String path) {
		DigiplayWebView.loadLocal(path);
	}
	public static void webviewLoadURL(String url) {
		DigiplayWebView.loadURL(url);
	}
	/**
	 * Empty body; onCreate and onNewIntent call it inside try blocks.
	 */
	void checkNotificationId(Intent intent) {
	}
	
	public static void openMusicPlayer() {
		Intent i = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		try {
			I.startActivity(i);
		} catch(Exception e) {
			
		}
	}
	public static void throwException(String exceptionClass, String dataToken) throws Throwable {
		if(crashAlreadyCaught) return;
		String message = exceptionClass;
		if(message == null) message = "";
		if(dataToken == null) dataToken = "";
		// each line is "class.method|file|line"
		String[] tokens = dataToken.split("\n");
		List<StackTraceElement> stackTraceElements = new ArrayList<StackTraceElement>();
		for(String token : tokens) {
			System.out.println(">> "+token);
			String[] info = token.split("\\|");
			if(info.length < 3) continue;
			int lineNumber = 0;
			try {
				lineNumber = Integer.parseInt(info[2]);
			} catch(Exception e) {
				lineNumber = 0;
			}
			String className = info[0];
			// Without a dot in the name, both the class and the method keep the whole first field.
			String methodName = className;
			try {
				int lastIndexOfDot = className.lastIndexOf('.');
				if(lastIndexOfDot != -1) {
					methodName = className.substring(lastIndexOfDot + 1);
					className = className.substring(0, lastIndexOfDot);
				}
			} catch(Exception e) {
				
			}
			stackTraceElements.add(new StackTraceElement(className, methodName, info[1], lineNumber));
			
		}
		
		Throwable throwable = new Throwable(message);
		
		StackTraceElement[] stackTrace = new StackTraceElement[stackTraceElements.size()];
		stackTraceElements.toArray(stackTrace);		
		
		throwable.setStackTrace(stackTrace);
		
		if(!message.contains("[NF]")) {
			// The flag and the pause are set before throwing, so later reports are ignored and
			// postAsyncEvent starts calling processBackground.
			crashAlreadyCaught = true;
			I.paused = true;
			throw throwable;
		}
	}
	public void restartApp() {
		// Restarts through the package's launch intent with CLEAR_TOP, finishing this activity
		// before starting the new one.
		Intent mStartActivity = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(mStartActivity);
    }

	public static float getDPI(int i) {
		// 0 selects xdpi, and any other value selects ydpi.
		if (i == 0) {
			return displayMetrics.xdpi; 
		} else {
			return displayMetrics.ydpi;
		}
	}
	
	static public void quitGame()
	{
		if(I != null)
		{
			I.finish();
		}
	}

	/**
	 * 0 gives the APK path, 1 the internal files directory and 2 the external Downloads files
	 * directory, or "" when that is unavailable. Any other value gives "".
	 */
	public static String getSpecialDir(int inDirType)
	{
		File dir = null;
		switch(inDirType)
		{
		case 0:
			return I.getPackageCodePath();
		case 1:
			dir = I.getFilesDir();
			break;
		case 2:
			dir = I.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			break;
		default:
			return "";
		}

		return dir == null ? "" : dir.getAbsolutePath();
	}
	/**
	 * Reads only the first line of /proc/meminfo. For example, "MemTotal: 2048000 kB" splits on
	 * whitespace and arr[1] gives 2048000, in kB. Each token is logged with the line as the tag.
	 * An IOException returns -1.
	 */
	public static int getTotalRAM(){

	    BufferedReader reader = null;
	    String load = null;
	    try {
	        reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
	        load = reader.readLine();

	       String[] arr = load.split("\\s+");
	       for(String s : arr) {
	    	   Log.i(load, s + "\t");
	       }
	       int totalRam = Integer.valueOf(arr[1]);//in kiloBytes

	        reader.close();
	        return totalRam;
	    } catch (IOException ex) {
	        return -1;
	    } 
	}

	/**
	 * Expects a JSON array of objects, each with an event name under "e" and a parameter object
	 * under "d", whose values are all sent as strings. For example,
	 * [{"e":"level_up","d":{"level":3}}] logs level_up with level "3". A parse error ends the
	 * loop, but events logged before it stay logged.
	 */
	public static void logFirebaseEvent(String json) {
		if(json == "" || json == null) {
			return;
		}
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(I);
		
		try {
			JSONArray mainObject = new JSONArray(json);
			
			System.out.println("length is " + mainObject.length());
			for(int i = 0; i < mainObject.length(); i++) {
				JSONObject ob =  mainObject.getJSONObject(i);
				
				JSONObject data = ob.getJSONObject("d");
				Iterator<String> nameItr = data.keys();
				Bundle params = new Bundle(); 
				while(nameItr.hasNext()) {
					String name = nameItr.next();
					String value = data.getString(name);											
					params.putString(name, value);
				}
				mFirebaseAnalytics.logEvent(ob.getString("e"), params);
			}			
		}catch(Exception e) {
		}
	}
	/**
	 * Reads productId, currency, name and price from data. A missing or mistyped field prints the
	 * exception, and null data returns at once.
	 */
	public static void logPurchaseEvent(JSONObject data, boolean isTestMode) {
		if(data == null) {
			return;
		}
		try {
			String productId = data.getString("productId");
			String currency = data.getString("currency");
			String name = data.getString("name");
			double price = data.getDouble("price");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
