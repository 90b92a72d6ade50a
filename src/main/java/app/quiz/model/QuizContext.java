/*
 * Adds to QuizStatus a SynevelMelRunner and a SyncManager.
 */
package app.quiz.model;

import app.mel.SynevelMelRunner;

import sync.SyncManager;

public interface QuizContext extends QuizStatus {
   
	public SynevelMelRunner getRunner(); 
	public SyncManager getSyncManager();	
}
