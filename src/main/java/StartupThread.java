class StartupThread extends Thread {

	public void run(){

		switch(Townsmen2.getStoredValue()){
		    case 11:
			    Townsmen2.resetGame();
               break;
		}

		// Only action 11 resets the game before loading finishes.
		Townsmen2.ignoredPauses = 1;
		Townsmen2.setWarWithAI(false);

        Townsmen2.changeStage(Townsmen2.getStoredValue());
        Townsmen2.getStoredValue();
		Townsmen2.setStoredValue(-1);

	}

}
