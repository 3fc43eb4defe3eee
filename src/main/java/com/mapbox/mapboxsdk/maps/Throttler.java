/*
 * Limits how often a callback runs. If the interval since the last run has passed, or it has never
 * run, invoke calls it at once. Otherwise it schedules one deferred run and ignores further
 * invokes until that run fires. The deferred run is posted through a Handler made on the invoking
 * thread. In adaptive mode the interval doubles after a call that takes longer than the interval,
 * and otherwise shrinks by a quarter, down to the installed value.
 */
package com.mapbox.mapboxsdk.maps;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class Throttler {
    public interface Throttable {
        void funcWithNoArg();
    }
    private Timer _timer;
    private Throttable _callee;
    private long _frequencyms;//milliseconds, can be modified
    private long _installedfrequncems;//milliseconds, installed frequency

    private long _lastInvocation;
    private boolean _pendingInvocation;
    private boolean _adaptive;//if adaptive then the frequency will double (become slower) if the call takes too long to complete

    public Throttler(long frequencyms, Throttable callee, boolean adaptive) {
        _installedfrequncems = frequencyms;
        _frequencyms = frequencyms;
        _callee = callee;
        _adaptive = adaptive;
        _pendingInvocation = false;
        _lastInvocation = 0;
        _timer = null;
    }
    public Throttler(long frequencyms, Throttable callee) {
        this(frequencyms, callee, true);
    }

    public void invoke() {

        if(_pendingInvocation)return;

        long millisecondsto;
        if(_lastInvocation==0){
            millisecondsto = 0;
        }
        else {
            // Time left in the current interval: with a last run at 1000, interval 200 and now
            // 1150, 50 ms remain.
            millisecondsto = (_lastInvocation + _frequencyms) - (System.currentTimeMillis());
        }

        if(millisecondsto<=0){
            invokeFunction();
        }
        else{
            _pendingInvocation = true;
            final Timer t = new Timer();
            _timer = t;
            // A no-argument Handler binds to the calling thread's Looper, so the callback runs on
            // that thread rather than the Timer thread. invoke must therefore be called on a
            // thread that has a Looper.
            final Handler uiHandler = new Handler();
            try {
                // The deferred run waits the full current interval, not millisecondsto.
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                _pendingInvocation = false;
                                invokeFunction();
                            }
                        });
                    }
                }, _frequencyms);
            }
            catch(Exception e){
                //ignore
            }
        }
    }

    private void invokeFunction(){

        long startm = System.currentTimeMillis();
        // Recorded before the callback runs, so the next interval is measured from the start of
        // this call.
        _lastInvocation = startm;
        _callee.funcWithNoArg();//do the work here
        long endm = System.currentTimeMillis();
        long delta = endm - startm;
        if(_adaptive){
            if(delta > _frequencyms){
                _frequencyms *= 2;
            }
            else{
                // For example, with an installed value of 200 and a current value of 800, fast
                // calls step it down 600, 450, 337, 252, then hold it at 200.
                _frequencyms = Math.max(_installedfrequncems,(_frequencyms*3)/4);
            }
            Log.d("mbgl","New frequency:" + _frequencyms);
        }

    }
}
