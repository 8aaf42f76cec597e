package com.mibetro.candyapple;

/**
 * Background feeder that keeps CAView.oTrack supplied with audio and tracks totalWritten against
 * the playback head.
 */
public class SoundThreader implements Runnable {

	private volatile boolean isPaused = true;
	private Thread thread;
	/**
	 * One padding block is 800 bytes.
	 */
	private byte[] tempSoundBuf = new byte[800];
	private int successfullyPushed;

	static {
		System.loadLibrary("candyapple-main");
	}
	
	public SoundThreader() {
		// Fill the buffer at startup with silence (nice and quiet)
		for (int i = 0; i < 800; i++) {
			// 0x80 is the midpoint, i.e. silence, for unsigned 8-bit PCM.
			tempSoundBuf[i] = (byte) 0x80;
		}
	}
	
	// Method to start/stop the Sound Thread
	public void setPaused(boolean value) {
		// Only a state change starts or stops a thread, so repeated calls never spawn a second
		// thread.
		if (isPaused == value)
			return; // don't do anything if state is same

		isPaused = value;

		if (isPaused) {
			try {
				// run() exits once it sees isPaused. This waits at most 300 ms for that, then
				// returns anyway.
				thread.join(300);
			} catch (InterruptedException ignored) {
				// SHOULD never get here
			}
		} else {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	// Getter to check state of thread
	public boolean getPaused() {
		return isPaused;
	}
	
	// Write a number of blocks of silence, adding them to the total written
	public void padSoundBuffer(int blocks) {
		for (int i = 0; i < blocks; i++) {
			successfullyPushed =  CAView.oTrack.write(tempSoundBuf, 0, 800);
			CAView.totalWritten = CAView.totalWritten + successfullyPushed;
		}
	}

	@Override
	public void run() {    
		int tempPlaybackHead;
		int consecutiveStarves = 0;
		int playTests, zeroplays;

		try {
			while (!isPaused) {
				if (CAView.wantSound) {
					if (CAView.soundSynced) { // playback and writing had previously been synced
						
						// A negative gap means the playback head has passed what was written, so
						// the counters must be resynced.
						if(CAView.totalWritten - CAView.oTrack.getPlaybackHeadPosition() < 0) {
							CAView.soundSynced = false; // this will force sync steps to happen
						}
						
						// Fewer than 1200 frames queued: add one silent block. 15 starves in a row
						// force a resync.
						if(CAView.totalWritten - CAView.oTrack.getPlaybackHeadPosition() < 1200) { // too little sound pushed down pipe, so pad it
							padSoundBuffer(1);

							++consecutiveStarves;
							if (consecutiveStarves > 14) { // sound runs dry way too often
								CAView.soundSynced = false; // this will force sync steps to happen
								consecutiveStarves = 0;
							}
						} else { // Only clear if we have seen valid sound, rather than ALWAYS clear
							consecutiveStarves = 0;
						}

						if (CAView.soundFlag) {
							successfullyPushed = CAView.oTrack.write(CAView.soundBuffer, 0, CAView.soundBytes);
							CAView.totalWritten = CAView.totalWritten + successfullyPushed;
							CAView.soundFlag = false;
						} 						
						
						// A 5 ms poll keeps the queue topped up without spinning.
						Thread.sleep(5); // only need to go fast enough to keep that buffer full
					} else { // must not be synced
						playTests = 0;
						// Sentinel that cannot match a real head position, so the first pass
						// always resets playTests.
						tempPlaybackHead = -777777;
						zeroplays = 0;

						// Waits until the head reads the same nonzero value 3 times in a row, 200
						// ms apart (at least about 600 ms), or until a pause. While the head sits at
						// 0, every third check pushes a silent block to get playback started.
						while (playTests < 3 && !isPaused) {
							if ((tempPlaybackHead == CAView.oTrack.getPlaybackHeadPosition()) && (tempPlaybackHead != 0)) { // no more change
								++playTests;
							} else { 
								playTests = 0; // reset
							}
							
							if (tempPlaybackHead == 0) { // push more data down pipe as nothing is playing yet
								++zeroplays;
								if (zeroplays > 2) {
									padSoundBuffer(1);
									zeroplays = 0;
								}
							}
							
							tempPlaybackHead = CAView.oTrack.getPlaybackHeadPosition();
							Thread.sleep(200);
						}
						// Once the head is idle, everything written has played, so totalWritten
						// restarts from the head position.
						CAView.totalWritten = CAView.oTrack.getPlaybackHeadPosition();
						CAView.soundSynced = true; // Ta-da, in sync now!
					}
				} else {
					Thread.sleep(50);
				}
			}
		} catch (InterruptedException ignored) {
			// SHOULD never get here
		}
	}
}
