/*
 * Accumulates wall-clock milliseconds spent in three phases (download, post-processing and wait),
 * indexed by the short constants. update(phase, false) stamps a start time, and update(phase,
 * true) adds the elapsed time to that phase's total. A phase can therefore be timed over several
 * start/finish pairs.
 */
package milator.network;

class DownloadTimeStats {
    public static final short DOWNLOAD_PHASE = 0;
    public static final short POSTPROCESS_PHASE = 1;
    public static final short WAIT_PHASE = 2;
    public DownloadTimeStats() {
        for (int i = 0; i < 3; i ++) {
            _startTimes[i] = 0;
            _endTimes[i] = 0;
            _phaseTimes[i] = 0;
        }
    }

    /**
     * A start time of 0 marks a phase as not running. For example, a start at 1000 and a finish at
     * 1250, with 100 already recorded, gives a total of 350. The phase must be 0 to 2, or the
     * array access throws.
     */
    public void update(short phase, boolean finish) {
        long startTime = _startTimes[phase];
        long endTime = _endTimes[phase];
        long phaseTime = _phaseTimes[phase];
        if (finish) {
            if (endTime != 0) {
                System.out.println("Should be an IllegalStateException");
            }
            endTime = System.currentTimeMillis();
            _phaseTimes[phase] = endTime-startTime+phaseTime;
            _startTimes[phase] = 0;
        }
        else {
            if (startTime != 0) {
                System.out.println("Should be an IllegalStateException");
            }
            _startTimes[phase] = System.currentTimeMillis();
            _endTimes[phase] = 0;
        }
    }

    /**
     * Produces, for example, "Download=350 PostProc=0 Wait=0".
     */
    public String getTimeStats() {
        String str = "Download="+_phaseTimes[DOWNLOAD_PHASE]+ " PostProc="+_phaseTimes[POSTPROCESS_PHASE]+ " Wait="+_phaseTimes[WAIT_PHASE];
        return str;
    }
    long []_startTimes = new long[3];
    long []_endTimes = new long[3];
    long []_phaseTimes = new long[3];
};
