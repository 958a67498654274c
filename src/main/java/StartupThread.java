class StartupThread extends Thread {

	public void run(){

		switch(Townsmen2.currentAction()){
		    case 11:
			    Townsmen2.resetGame();
               break;
		}

		// Only action 11 resets the game before loading finishes.
		Townsmen2.loadingStep = 1;
		Townsmen2.setLoading(false);

        Townsmen2.performAction(Townsmen2.currentAction());
        Townsmen2.currentAction();
		Townsmen2.setMode(-1);

	}

}
