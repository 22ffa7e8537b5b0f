/*
 * Acts as a custom-event interstitial for the Google mediation API, backed by a FluctInterstitial.
 * requestInterstitialAd parses the server parameter into a map, reads the MediaId entry, builds
 * the interstitial with a result callback and tells the listener the ad was received. A missing
 * map, an empty id or an exception reports a failed receive instead. showInterstitial then
 * displays the ad, and destroy does nothing.
 */
package com.beldavan.ad;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Map;

import jp.co.voyagegroup.android.fluct.jar.FluctInterstitial;

public class ZucksMediation implements CustomEventInterstitial
{
	//==============================================================================================
	// Enum
	//==============================================================================================
	public enum Key
	{
		MediaId,
	}
	
	//==============================================================================================
	// Variable
	//==============================================================================================
	private FluctInterstitial _fluctInterstitial;
	/**
	 * Kept from the latest request so the callback and showInterstitial can report to it.
	 */
	private CustomEventInterstitialListener _listener;
	
	//==============================================================================================
	// Override
	//==============================================================================================
	@Override
	public void destroy()
	{
	}

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra)
	{
		_listener = listener;
		
		try
		{
			Map<String, String> map = AdUtility.stringToMap(serverParameter);
			if (map == null)
			{
				_listener.onFailedToReceiveAd();
				return;
			}

			String mediaId = map.get(Key.MediaId.name());
			if (mediaId == null || mediaId.length() == 0)
			{
				_listener.onFailedToReceiveAd();
				return;
			}
			
	    	_fluctInterstitial = new FluctInterstitial(activity, mediaId);
	    	_fluctInterstitial.setFluctInterstitialCallback(new FluctInterstitial.FluctInterstitialCallback()
	        {
	            @Override
	            public void onReceiveAdInfo(int result)
	            {
					// Code 2 reports the screen dismissed, 0 and 1 report nothing, and any other
					// code reports a failed receive, even though onReceivedAd was already sent.
					switch (result)
					{
						case 2:
							_listener.onDismissScreen();
							break;
						case 0:
						case 1:
							break;
						default:
							_listener.onFailedToReceiveAd();
							break;
					}
	            }
	        });
	    	
    		// onReceivedAd is sent without waiting for the ad network. If the code above throws,
    		// a failed receive is reported instead.
    		_listener.onReceivedAd();
		}
		catch (Exception e)
		{
			// 失敗
			e.printStackTrace();
			_listener.onFailedToReceiveAd();
		}
	}

	@Override
    public void showInterstitial()
	{
		// With no interstitial built, as when the request failed before construction, a dismissed
		// screen is reported instead of showing anything.
		if (_fluctInterstitial == null)
		{
			if (_listener != null) _listener.onDismissScreen();
			return;
		}
		
		_fluctInterstitial.showIntersitialAd();
	}
}
