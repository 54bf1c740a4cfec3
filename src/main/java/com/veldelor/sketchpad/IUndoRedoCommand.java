/*
 * Reversible command held on undo and redo stacks, with removal hooks.
 */
package com.veldelor.sketchpad;

public interface IUndoRedoCommand {
	void undo();

	void redo();

	boolean canUndo();

	boolean canRedo();

	void onDeleteFromUndoStack();

	void onDeleteFromRedoStack();
}
