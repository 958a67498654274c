/**
 * Resumes play at the last recorded stage, resetting the game first when that stage is 11.
 */
class StartupThread extends Thread {

	public void run(){

		switch(Townsmen2.getLastStage()){
		    case 11:
			    Townsmen2.resetGame();
               break;
		}

		Townsmen2.ignoredPauses = 1;
		Townsmen2.setStartupPending(false);

        Townsmen2.changeStage(Townsmen2.getLastStage());
		// Cleared only after the stage value has been read and passed to changeStage.
		Townsmen2.setLastStage(-1);

	}

}
