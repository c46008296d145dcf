/*
 * Lists the four position kinds, each holding a one-letter abbreviation returned by getAbbrev.
 */
package com.torvoto.fe.portfolio;

public enum PositionType
	{
		LONG("L"),
		SHORT("S"),
		COLL("C"),
		CASH("H"),
		;
		private PositionType(String ab)
			{
				this.abbrev=ab;
			}
		public String getAbbrev()
			{
				return this.abbrev;
			}
		private String abbrev;
	}
