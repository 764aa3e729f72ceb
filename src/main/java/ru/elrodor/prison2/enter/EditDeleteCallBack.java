/*
 * Callback for the edit and delete actions on a saved-account row, which is identified by its list
 * position, the same position that DB.update and DB.delete take.
 */
package ru.elrodor.prison2.enter;

public interface EditDeleteCallBack {
	public void edit(int position);
	public void delete(int position);
}
