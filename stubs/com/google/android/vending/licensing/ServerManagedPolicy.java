// Stands in for the Play licensing library's (LVL) ServerManagedPolicy; the refusing licence server
// stand-in leaves it nothing to cache.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy
{
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
