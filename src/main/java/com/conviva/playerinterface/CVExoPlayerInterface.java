/*
 * Connects a Player to a PlayerStateManager. Callbacks from CVExoPlayerListener arrive through the
 * protected setters here, which check for a live state manager, drop empty or out-of-range values
 * and forward the rest, catching ConvivaException. The constructor stores both objects, pushes the
 * current player state, looks up an optional reflective logging method, starts a repeating timer
 * that runs updateMetrics, and registers the player name, version and this object with the
 * manager. After cleanup() the timer is cancelled and the manager is null, so every forwarding
 * method does nothing.
 */
package com.conviva.playerinterface;

import android.util.Log;

import com.conviva.api.Client;
import com.conviva.api.ConvivaException;
import com.conviva.api.SystemSettings;
import com.conviva.api.SystemSettings.LogLevel;
import com.conviva.api.player.IClientMeasureInterface;
import com.conviva.api.player.IPlayerInterface;
import com.conviva.api.player.PlayerStateManager;
import com.conviva.api.player.PlayerStateManager.PlayerState;
import com.conviva.api.system.ICancelTimer;
import com.conviva.api.system.ITimerInterface;
import com.conviva.platforms.android.AndroidNetworkUtils;
import com.conviva.platforms.android.AndroidTimerInterface;
import com.conviva.sdk.ConvivaSdkConstants;

import da.Player;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CVExoPlayerInterface extends CVExoPlayerListener implements IClientMeasureInterface, IPlayerInterface{

    public static final String version = "2.145.6";
    private static final String TAG = CVExoPlayerInterface.class.getName();
    /**
     * Null until the constructor gets a non-null manager, and null again after cleanup; every
     * setter checks it before forwarding.
     */
    private PlayerStateManager mStateManager = null;
    private Player mPlayer = null;

    private ITimerInterface iTimerInterface = null;
    private ICancelTimer mTimer = null;
    private boolean _mIsSendLogMethodAvailable = false;
    /**
     * Holds PlayerStateManager.sendLogMessage(String, LogLevel, IPlayerInterface) when
     * checkIfLogMethodExist finds it at runtime; otherwise Log falls back to android.util.Log.
     */
    private Method mSendLogMethod = null;

    // Polled by the timer to refresh player metrics
    private Runnable _pollStreamerTask = new Runnable() {
        @Override
        public void run() {
            // Runs on each tick of mTimer, which the constructor creates and cleanup cancels.
            updateMetrics();
        }
    };


    public CVExoPlayerInterface(PlayerStateManager playerStateManager, Player player) {

        // The superclass always gets the player, even when the constructor then returns early
        // because the manager is null.
        super(player);

        // On a null manager the constructor stops here, so no timer is created, mPlayer stays null
        // and no name or version is registered.
        if(playerStateManager == null){
            Log("CVExoPlayerInterface(): Null playerStateManager argument", LogLevel.ERROR);
            return ;
        }
        this.mPlayer = player;
        mStateManager = playerStateManager;

        if(mPlayer != null)   {

            // Runs before the log method lookup, so any Log call made while pushing this first
            // state goes to android.util.Log.
            updatePlayerState();
        }

        _mIsSendLogMethodAvailable = checkIfLogMethodExist();
        iTimerInterface = new AndroidTimerInterface();
        // Creates a repeating timer with interval 200 that calls updateMetrics until cleanup
        // cancels it.
        mTimer = iTimerInterface.createTimer(_pollStreamerTask, 200, "CVExoPlayerInterface");

        setPlayerNameAndVersion();
    }


    /**
     * Sends through the manager only when the reflective method was found and the manager is still
     * set. If invoke throws, it falls through to the Android log, so a message is never lost only
     * because the manager call failed.
     */
    private void Log(String message, LogLevel logLevel)
    {
        if (_mIsSendLogMethodAvailable && mSendLogMethod != null && mStateManager != null)
        {
            Object[] objectParams = new Object[]{message, logLevel, this};

            try
            {
                mSendLogMethod.invoke(mStateManager, objectParams);
                return;
            }
            catch (IllegalAccessException exp)
            {
            }
            catch (InvocationTargetException exp)
            {
            }
        }

        // Only these four levels are written; a LogLevel outside these cases is dropped silently.
        switch (logLevel)
        {
            case INFO:
                Log.i("CVExoPlayerInterface", message);
                break;
            case DEBUG:
                Log.d("CVExoPlayerInterface", message);
                break;
            case WARNING:
                Log.w("CVExoPlayerInterface", message);
                break;
            case ERROR:
                Log.e("CVExoPlayerInterface", message);
                break;
        }
    }


    /**
     * Sets mSendLogMethod as a side effect and returns whether the lookup succeeded; a
     * NoSuchMethodException only leaves it null.
     */
    private boolean checkIfLogMethodExist()
    {
        Class[] methodParams =  new Class[]{String.class, LogLevel.class, IPlayerInterface.class};
        Method tmpMethod = null;

        try
        {
            tmpMethod = PlayerStateManager.class.getMethod("sendLogMessage", methodParams);
        }
        catch (NoSuchMethodException exp)
        {

        }

        if (tmpMethod != null)
        {
            mSendLogMethod = tmpMethod;
            return true;
        }

        return false;
    }


    /**
     * Cancels the timer first so no updateMetrics tick runs after the manager is cleared; the
     * superclass cleanup comes last.
     */
    public void cleanup() {

        Log("CVExoPlayerInterface.Cleanup()", LogLevel.DEBUG);
        if(mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        mStateManager = null;
        super.cleanup();
    }



    public int getBufferLength() {
        // Any negative stored length becomes -1; for example -250 returns -1, while 0 and positive
        // values pass through unchanged.
        if (bufferLength < 0)
            return -1;
        return bufferLength;
    }

    @Override
    public int getFrameRate() {
        // Always reports -1 and never reads the player.
        return -1;
    }


    public void getCDNServerIP()
    {
        super.getCDNServerIP();
    }

    public long getPHT() {
        return pht;
    }

    public double getSignalStrength() {
        return AndroidNetworkUtils.getSignalStrength();
    }


    @Override
    protected void sendPlayerError(String msg, Client.ErrorSeverity severity) {
        try
        {
            if(mStateManager != null)
            {
                if(severity == Client.ErrorSeverity.FATAL)
                {
                    mStateManager.setPlayerState(PlayerState.STOPPED);
                }

                mStateManager.sendError(msg, severity);
            }
        }
        catch (ConvivaException e)
        {
            Log("Exception occurred while reporting Error", LogLevel.DEBUG);
        }
    }

    @Override
    protected void setCDNServerIP(String serverAddress) {
        try
        {
            // Null or empty addresses are skipped, so the manager only receives a real value.
            if(mStateManager != null && serverAddress != null && !serverAddress.isEmpty())
            {
                mStateManager.setCDNServerIP(serverAddress, "CONVIVA");
            }
        }
        catch (ConvivaException e)
        {
            Log(" Exception occured while checking CDN IP address " + e.toString(), LogLevel.DEBUG);
        }
    }

    @Override
    protected void setDroppedFrameCount(int dropped_frame_count) {
        if(mStateManager != null)
        {
            try {
                // Only counts above zero are sent; a count of 0 or below is ignored.
                if(dropped_frame_count > 0)
                {
                    mStateManager.setDroppedFrameCount(dropped_frame_count);
                }
            } catch (ConvivaException e) {
                Log("Exception occured while reporting Dropped frame count " + e.toString(), LogLevel.DEBUG);
            }
        }

    }

    @Override
    protected void setDuration(int duration) {
        if(mStateManager != null)
        {
            try {
                // A duration of 0 or below is not sent.
                if(duration > 0)
                {
                    mStateManager.setDuration(duration);
                }
            } catch (ConvivaException e) {
                Log(" Exception occured while processing seekEnd ", LogLevel.DEBUG);
            }
        }
    }

    @Override
    protected void setPlayerBitrateKbps(int currentBitrateKbps) {
        if(mStateManager != null)
        {
            try
            {
                // Unlike duration and dropped frames, 0 is forwarded here; only negative bitrates
                // are dropped, and exceptions are ignored without logging.
                if(currentBitrateKbps >= 0)
                {
                    mStateManager.setBitrateKbps(currentBitrateKbps);
                }
            }
            catch (ConvivaException e) {}
        }
    }

    /**
     * Null or empty names and versions are skipped, but the measure interface and module name are
     * registered whenever a manager exists.
     */
    protected void setPlayerNameAndVersion() {
        String playerName = getPlayerName();
        String playerVersion = getPlayerVersion();

        if(mStateManager!= null)
        {
            if(playerVersion != null && !playerVersion.isEmpty())
            {
                mStateManager.setPlayerVersion(playerVersion);
            }

            if(playerName != null && !playerName.isEmpty())
            {
                mStateManager.setPlayerType(playerName);
            }

            // Lets the manager query this object through IClientMeasureInterface, which this class
            // implements with getBufferLength, getPHT, getFrameRate and getSignalStrength.
            mStateManager.setClientMeasureInterface(this);
            // getSimpleName reports the runtime class, so a subclass registers under its own name
            // together with this class's version constant.
            mStateManager.setModuleNameAndVersion(this.getClass().getSimpleName(), version);
        }
    }

    @Override
    protected void setPlayerSeekEnd() {
        if(mStateManager != null)
        {
            try
            {
                mStateManager.setPlayerSeekEnd();
            }
            catch (ConvivaException e)
            {
                Log(" Exception occured while processing seekEnd ", LogLevel.DEBUG);
            }
        }
    }

    @Override
    protected void setPlayerState(ConvivaSdkConstants.PlayerState playerState) {
        try
        {
            if(mStateManager != null)
            {
                // Maps each SDK constant to the matching PlayerState; values other than these four
                // cases change nothing.
                switch(playerState)
                {
                    case PLAYING:
                        mStateManager.setPlayerState(PlayerState.PLAYING);
                        Log("onPlayerStateChanged : STATE_READY : Conviva  Report PLAYING ", LogLevel.DEBUG);
                        break;
                    case BUFFERING:
                        Log("onPlayerStateChanged : STATE_BUFFERING : Conviva  Report BUFFERING ", LogLevel.DEBUG);
                        mStateManager.setPlayerState(PlayerState.BUFFERING);
                        break;
                    case STOPPED:
                        mStateManager.setPlayerState(PlayerState.STOPPED);
                        Log("onPlayerStateChanged : STATE_ENDED : Conviva  Report STOPPED ", LogLevel.DEBUG);
                        break;
                    case PAUSED:
                        mStateManager.setPlayerState(PlayerState.PAUSED);
                        Log("onPlayerStateChanged : STATE_READY : Conviva  Report PAUSE ", LogLevel.DEBUG);
                        break;
                }
            }
        }
        catch (ConvivaException e)
        {
            Log("Player state exception", LogLevel.DEBUG);
        }
    }

    protected void setVideoResolution(int width, int height) {
        Log("video size change. width:"+width+" height:"+height,LogLevel.DEBUG);
        if(mStateManager != null)
        {
            try
            {
                // Width is set before height; if setting the width throws, the height is not sent
                // for this change.
                mStateManager.setVideoWidth(width);
                mStateManager.setVideoHeight(height);
            }
            catch (ConvivaException e) {

                Log("Exception occurred while reporting resolution", LogLevel.DEBUG);
            }
        }

    }

    /**
     * Empty override; the timer task calls updateMetrics, not this method.
     */
    @Override
    protected void updatedMetrics() {

    }

}
