package com.galnevel.PathAwayPro;

public class StringTable2000 {

	static int lookupStringResID(int param) {
		int stringID = 0;
		
		return(stringID);
	}
}
