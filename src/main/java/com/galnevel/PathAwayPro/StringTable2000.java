/*
 * Maps every string index to resource ID 0, whatever index is passed.
 */
package com.galnevel.PathAwayPro;

public class StringTable2000 {

	static int lookupStringResID(int index) {
		return(0);
	}
}
