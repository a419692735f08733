/*
 * Callbacks for reporting login actions, running UI updates and showing or hiding a loader.
 */
package com.solveno.interfaces;

public interface LoginActivityInteractionListener {
	void onLoginFragmentInteraction(String indicator);

	void onLoginUpdateUI(Runnable runnable);

	void showHideLoader(boolean show, boolean cancellable);
}
