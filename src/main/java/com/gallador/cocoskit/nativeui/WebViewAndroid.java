/*
 * Wraps a WebView for native code, placing it inside a full-screen RelativeLayout laid over the
 * activity's content. Every view operation is posted to the UI thread, while the position and size
 * fields are written on the caller's thread and read later by those posted tasks. The expected
 * order is construct, init to attach the layout, a load call, then show. show only attaches the
 * WebView once the chrome client has seen a page reach 100% progress, and onWebViewLoaded performs
 * the first show itself if show was called before that. Link clicks and finished loads are
 * reported to native code through nativeHandleURL and webViewHasLoadedCallback.
 */
package com.gallador.cocoskit.nativeui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.gallador.ogk.ActivityLocator;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class WebViewAndroid
{
	private static final String LOG_TAG = "WebViewAndroid_java";
	
	private WebView webView = null;
	private RelativeLayout m_webLayout = null;
	/**
	 * Last fade time passed to show, kept so the automatic show after loading uses the same fade.
	 */
	private long showFadeTime = 0;
	
	public int width = 0;
	public int height = 0;
	public int xPos = 0;
	public int yPos = 0;

    /**
     * These two flags record that setOrigin or setSize ran, so init does not overwrite the values
     * they set.
     */
    private boolean originSet = false;
    private boolean sizeSet = false;
    private Activity mActivity = null;
    
    /**
     * True until the WebView is first attached; while true, a finished page load shows it
     * automatically.
     */
    private boolean firstShow = true;
    
    /**
     * Set when a page first reaches full progress; show returns early until then.
     */
    private boolean webViewLoaded = false;
			
    public WebViewAndroid()
    {
    	mActivity = ActivityLocator.getActivity();

    	final WebViewAndroid outer = this;
    	
		// When the constructor runs off the UI thread this task runs later, so webView and
		// m_webLayout stay null until it has run.
		mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	webView = new WebView(mActivity.getBaseContext());
            	webView.getSettings().setJavaScriptEnabled(true);
        		webView.getSettings().setSupportZoom(false);
        		
        		webView.setWebViewClient(new MyWebViewClient(outer));
        		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
	        		
        		m_webLayout = new RelativeLayout(mActivity);
        		m_webLayout.setClipChildren(true);
        		
                // Back goes back in the web history, otherwise it is passed on to the game view
                webView.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        boolean consumed = false;

                        // Every back key event is consumed. A press goes to the web history
                        // first, otherwise to the game view's own back handling; its release
                        // does nothing more.
                        if(keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            if(event.getAction() != KeyEvent.ACTION_DOWN)
                            {
                            }
                            else if(webView.canGoBack())
                            {
                                webView.goBack();
                            }
                            else
                            {
                                Cocos2dxGLSurfaceView.getInstance().onKeyDown(
                                        keyCode, event);
                            }
                            consumed = true;
                        }
                        return consumed;
                    }
                });
        		
            }
        });
    }   
    
    public void init()
    {
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	// Posted after the constructor's task on the same UI queue, so webView and
            	// m_webLayout exist here. The layout fills the content area, which the margins
            	// computed in setOrigin rely on.
            	mActivity.addContentView(m_webLayout,
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            	           	
	    		webView.setWebChromeClient(new MyChromeWebClient(WebViewAndroid.this));
	    		webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
            	
	    		// webView has no parent yet and was never laid out, so these read 0. An origin
	    		// or size set before this runs is kept.
	    		if(!originSet)
	    		{
	    			xPos = webView.getLeft();
	    			yPos = webView.getTop();
	    		}
	    		
	    		if(!sizeSet)
	    		{
	    			width = webView.getWidth();
	    			height = webView.getHeight();
	    		}	    		
            }
        });
    }
    
    public void cleanup()
    {      
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
		    	ViewGroup v = (ViewGroup)mActivity.findViewById(android.R.id.content);
		    	// Only m_webLayout itself is removed, matched by identity; the loop stops right
		    	// after the removal because later indices shift. If init never ran, nothing
		    	// matches and nothing changes.
		    	for (int i=0 ; i<v.getChildCount() ; i++)
		    	{
		    		if(v.getChildAt(i) == m_webLayout)
		    		{
		    			v.removeViewAt(i);
		    			break;
		    		}
		    	}           	       	
            }
        });
    }
            
    public void setOrigin(float inX, float inY)
    {
    	// Fractions are truncated, so 10.9 becomes 10.
    	xPos = (int)inX;
    	yPos = (int)inY;
    	originSet = true;
    	
        final WebViewAndroid outer = this;
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				// A WebView that has never been given layout params returns null here.
				RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
				
				if(rllp == null)
					rllp = new RelativeLayout.LayoutParams(0,0);
			
				// The margins pin the WebView into its rectangle inside the full-screen layout.
				// With a 1080x1920 layout, origin (100, 200) and size 800x600, this gives left
				// 100, top 200, right 1080 - 900 = 180 and bottom 1920 - 800 = 1120. width and
				// height are read when this task runs.
				rllp.leftMargin = outer.xPos;
				
				rllp.topMargin = outer.yPos;
				rllp.bottomMargin = m_webLayout.getHeight() - (outer.yPos + outer.height);
				rllp.rightMargin = m_webLayout.getWidth() - (outer.xPos + outer.width);
				
				webView.setLayoutParams(rllp);							
				
            }
        });
    }
    
    public void setSize(float inW, float inH)
    {
    	// Only records the size; the view's margins are recomputed from it on the next setOrigin
    	// call.
    	width = (int)inW;
    	height = (int)inH;
    	sizeSet = true;
		
		
    }
    public void setLayoutPadding(float inLeftPadding,float inTopPadding,float inRightPadding,float inBottomPadding)
    {
    	//NOT NEEDED
    }
    
    /**
     * Returns the laid-out size, which is 0 before the first layout and may differ from the width
     * and height fields.
     */
    public float getWidth()
	{
		return webView.getWidth();
	}
	
	public float getHeight()
	{
		return webView.getHeight();
	}
	
    public void show(long fadeTime)
    {
	    // Stored before the loaded check so onWebViewLoaded can replay this call with the same
	    // fade.
	    showFadeTime = fadeTime;			
		
		// If we haven't loaded yet, return
		if(!webViewLoaded)
			return;
		
    	mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
				// Skipping when the view already has a parent makes repeated show calls do nothing
				// while it is attached.
				if(webView.getParent() == null)
				{					
					m_webLayout.addView(webView,
	                        new RelativeLayout.LayoutParams(
	                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
										
					setLayoutPadding(0,0.1f,0,0);										
										
					// Clearing firstShow stops later page loads from showing the view again on
					// their own.
					firstShow = false;
				
					// Animate the WebView to fade in; with no fade it shows at once, whatever alpha
					// an earlier hide left it at
					if(showFadeTime > 0)
					{
						webView.setAlpha(0);
						webView.animate().alpha(1).setDuration(showFadeTime);
					}
					else
					{
						webView.setAlpha(1);
					}
				}									
            }
        });
    }
    
    public void hide(final long fadeTime)
    {
		mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
		    	// Animate the WebView to fade out
		    	if(fadeTime > 0)
				{
					// Animate the view to fade out
		    		webView.animate().alpha(0).setDuration(fadeTime);
		    		
		    		// But we still need to remove it after the animation is done
		    		webView.postDelayed(new Runnable()
		    		{
		                @Override
		                public void run()
		                {
		                	// Runs fadeTime + 20 ms after the fade starts, for example 320 ms for
		                	// a 300 ms fade, so the view is detached only after it has fully
		                	// faded.
		                	m_webLayout.removeView(webView);
		                }
		            }, fadeTime + 20);
				}
		    	else
		    	{
		    		// Without a fade the view is detached at once and keeps its current alpha.
		    		m_webLayout.removeView(webView);
		    	}
            }
        });
    }
    
    public boolean isShown()
    {
    	return (webView.getVisibility() == View.VISIBLE);
    }
    
    public void showKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.showSoftInput(webView, 0);   	
    }
    
    public void loadHtml(final String inHtml)
    {
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	webView.loadData(inHtml, "text/html", null);
            }
        });
    }
    
    public void loadUrl(final String inUrl)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                webView.loadUrl(inUrl);
                // Once a load starts, the background becomes fully transparent, replacing the
                // alpha-1 black set at construction.
                webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }
        });
    }

    public void loadFile(final String inFileName)
    {
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
                String fullPathforHTML = "file:///android_asset/" + inFileName + ".html";
                if (inFileName.startsWith("/"))
                    fullPathforHTML = "file://" + inFileName;
	
	    		webView.loadUrl(fullPathforHTML);
	    		webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
	    		
            }
        });
    }
    
    public void enableInteraction(final boolean canInteract)
    {
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	// A view that cannot take focus also stops receiving the key events handled by the
            	// back-key listener.
            	webView.setFocusable(canInteract);
            }
        });
    }
    
    public void enableScroll(final boolean enable)
    {
    	mActivity.runOnUiThread(new Runnable() 
    	{
            @Override
            public void run()
            {
	    		webView.setVerticalScrollBarEnabled(enable);
	    		
            }
		});
    }
    
    public void enableBounce( final boolean enable)
    {
    	mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	// NOT SUPPORTED
            }
        });
    }
    
	public void setBackgroundColour(final int r, final int g, final int b)
    {
		mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	// NOT SUPPORTED
            }
        });
				
    }
    
	public class JSObject 
	{
		@Override
		@JavascriptInterface
		public String toString()
		{
			return "injectedObjet";
		}
	}
	
	public String evaluateString(final String inString)
	{
		// The script runs later on the UI thread, so this method never has its result and always
		// returns an empty string.
		mActivity.runOnUiThread(new Runnable()
        { 
            @Override
            public void run()
            {
            	// The interface is added again on every call, under the same name each time.
            	webView.addJavascriptInterface(new JSObject(), "injectedObject");
            	
            	Log.d(LOG_TAG, "loading url");
            	
            	webView.loadUrl("javascript: " + inString);	    				
            }
        });
		
		return "";		
	}
	
    /**
     * Called on the UI thread each time a page reaches 100% progress, which can happen more than
     * once per load. Each call notifies native code, but the automatic show only happens while
     * firstShow is still set.
     */
    public void onWebViewLoaded()
	{
		webViewLoaded = true;
		
		webViewHasLoadedCallback();
		
		if(firstShow)
		{
			show(showFadeTime);		
		}
	}
	
	public class MyWebViewClient extends WebViewClient
	{
		private static final String LOG_TAG = "MyWebViewClient_java";
		
		private WebViewAndroid owningClass;
		
		public MyWebViewClient(WebViewAndroid owner)
		{
			owningClass = owner;
		}
		
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL. Any URL starting with http
			// (so https too) or mailto opens in an external activity and is not loaded here. Any
			// other URL is loaded in the WebView only when nativeHandleURL accepts it.
			boolean bHandleInEngine = true;
			
			if(url.startsWith("http")
			   || url.startsWith("mailto"))
			{				
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    ActivityLocator.getActivity().startActivity(i);
			}
			else if(nativeHandleURL(url))
			{
				bHandleInEngine = false;
			}
					
		    return bHandleInEngine;
		}
    }
	
	public class MyChromeWebClient extends WebChromeClient
	{	
		private WebViewAndroid myParent = null;
		
		public MyChromeWebClient(WebViewAndroid inParent)
		{
			myParent = inParent;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) 
		{
            // Returning true marks the console message as handled once it has been logged.
            Log.d("IdolWords: ", cm.message() + " -- From line "
                                 + cm.lineNumber() + " of "
                                 + cm.sourceId() );
            return true;
        }	
					
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			Log.d(LOG_TAG, "onProgressChanged, newProgress: " + newProgress);
			
			// Only full progress counts as loaded.
			if(newProgress == 100)
			{			
				myParent.onWebViewLoaded();
			}
		}
    }	
	
	public void setTextBoxText(String inText)
	{
				
	}	
		
	/**
	 * The native result is not used here.
	 */
	public void handleURL(String url)
	{	
		// Send the URL to the engine to see if it can handle it
		nativeHandleURL(url);			
	}
		
	/**
	 * Both are implemented in native code; webViewHasLoadedCallback is called on the UI thread
	 * from onWebViewLoaded.
	 */
	public static native void webViewHasLoadedCallback();
    public static native boolean nativeHandleURL(String url);
}
