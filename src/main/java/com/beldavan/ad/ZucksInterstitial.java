/*
 * Wraps a FluctInterstitial in the AdInterstitialBase load and show cycle, using the Unity
 * player's current activity. loadCustom takes the first parameter as the media id, builds the
 * interstitial and its callback once, and reports load start and success at once, without waiting
 * for the ad network. The callback turns result codes into the base class's show and close
 * notifications. showCustom displays the ad only after a load has built it.
 */
package com.beldavan.ad;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.co.voyagegroup.android.fluct.jar.FluctInterstitial;

public class ZucksInterstitial extends AdInterstitialBase
{
	//==============================================================================================
	// Variable
	//==============================================================================================
	private boolean _initialize = true;
	private FluctInterstitial _fluctInterstitial;
	
	//==============================================================================================
	// Override
	//==============================================================================================
	@Override
	protected void loadCustom()
	{
		Log.i("ZucksInterstitial.loadCustom", "ZucksInterstitial.loadCustom");
		
		String[] params = getParamsToArray();
		if (params == null || params.length <= 0 || UnityPlayer.currentActivity == null)
		{
			onLoadFailure();
			return;
		}
		
		String mediaId = params[0];
		if (mediaId == null || mediaId.length() == 0)
		{
			onLoadFailure();
			return;
		}

		try
		{
			// The interstitial is only created once
			if (_initialize)
			{
				_initialize = false;
				
		    	_fluctInterstitial = new FluctInterstitial(UnityPlayer.currentActivity, mediaId);
		    	_fluctInterstitial.setFluctInterstitialCallback(new FluctInterstitial.FluctInterstitialCallback()
				{
					@Override
					public void onReceiveAdInfo(int result)
					{
						Log.i("FluctInterstitial.setFluctInterstitialCallback.onReceiveAdInfo : " + result, "Interstitial.setFluctInterstitialCallback.onReceiveAdInfo : " + result);

						// Code 0 reports show start and success, 2 reports close start and
						// success, 1 is ignored, and any other code asks the interstitial to
						// display.
						switch (result)
						{
							case 0:
								onShowStart();
								onShowSuccess();
								break;
							case 1:
								break;
							case 2:
		                        onCloseStart();
		                        onCloseSuccess();
								break;
							default:
								_fluctInterstitial.showIntersitialAd();
								break;
						}
					}
				});
		    	
                onLoadStart();
                onLoadSuccess();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
            onLoadFailure();
		}
	}
	
	@Override
	protected void showCustom()
	{
		if (_fluctInterstitial == null) return;
		_fluctInterstitial.showIntersitialAd();
	}
}
