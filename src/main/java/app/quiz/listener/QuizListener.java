/*
 * Callback interface with ten methods: value, index and page changes, creation of an item with its
 * views, data managers, question and listener tables, and submit, reset, finish, error, start and
 * stop.
 */
package app.quiz.listener;

import app.data.DataAccessManager;

import app.manager.ManagerFactory;

import app.mel.MelDataAccessManager;

import app.synevel.Question;

import java.util.Hashtable;

public interface QuizListener {
	void onValueChanged(int index, Object value);
	void onIndexChanged(int index);
	void onPageChanged(int page);
	void onItemCreated(ManagerFactory views, MelDataAccessManager controller,
		Question quiz, String listHeader,
		String[] types, Hashtable group, byte type,
		int cursorAt, Hashtable listeners,
		DataAccessManager melBindings);
	void onSubmit();
	void onReset();
	void onFinish();
	void onError(String message);
	void onStart();
	void onStop();
}
