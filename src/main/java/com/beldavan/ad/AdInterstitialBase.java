package com.beldavan.ad;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the interstitials that Unity drives: Unity creates the subclass, calls load with the
 * name of the object that gets the callbacks and the ad's comma-separated parameters, then show.
 */
public abstract class AdInterstitialBase
{
	//==============================================================================================
	// Variable
	//==============================================================================================
	private String _objectName;
	private String _params;

	//==============================================================================================
	// Unity
	//==============================================================================================
	public void load(String objectName, String params)
	{
		// Stored before loadCustom runs, because a subclass may send onLoadStart or a result from
		// inside it, and every callback is addressed to _objectName.
		_objectName = objectName;
		_params = params;
		loadCustom();
	}

	public void show()
	{
		showCustom();
	}

	//==============================================================================================
	// Subclass
	//==============================================================================================
	protected abstract void loadCustom();

	protected abstract void showCustom();

	// The parameters split at commas; null when there are none.
	protected String[] getParamsToArray()
	{
		if (_params == null || _params.length() == 0) return null;
		// String.split keeps leading empty fields but drops trailing ones: ",other" gives ["",
		// "other"], while "12345," gives just ["12345"].
		return _params.split(",");
	}

	protected void onLoadStart() { sendMessage("onLoadStart"); }
	protected void onLoadSuccess() { sendMessage("onLoadSuccess"); }
	protected void onLoadFailure() { sendMessage("onLoadFailure"); }
	protected void onShowStart() { sendMessage("onShowStart"); }
	protected void onShowSuccess() { sendMessage("onShowSuccess"); }
	protected void onCloseStart() { sendMessage("onCloseStart"); }
	protected void onCloseSuccess() { sendMessage("onCloseSuccess"); }

	private void sendMessage(String callback)
	{
		// The message is always empty; _objectName is null until load has run.
		UnityPlayer.UnitySendMessage(_objectName, callback, "");
	}
}
