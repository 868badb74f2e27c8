/*
 * Contract for game parts that report the size in bytes of their saved state and write that state
 * to data streams and read it back in the same order.
 */
package com.norlalor.solytare;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {

	public int stateSize(int version);

	public void saveState(DataOutputStream out, int version) throws IOException;
	public void loadState(DataInputStream in, int version) throws IOException;

}
