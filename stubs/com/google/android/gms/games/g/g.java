// Stands in for Play Games' SnapshotMetadataChange, under the name the code imports; only the empty change is used.
package com.google.android.gms.games.g;

public class g
{
	public static final g a = new g();
}
