/*
 * Holds one security: symbol, name, lot size, price, a record date and an as-of date. Securities
 * sort by symbol, and toRecord writes a delimited line whose tab form matches TITLE_RECORD and
 * what Securities.load reads back.
 */
package com.torvoto.fe.portfolio;

import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;

import java.math.BigDecimal;

public class Security implements Comparable<Security>
	{
		@Override
		public int compareTo(Security o)
			{
				final int rv;
				if(o!=null)
					{
						if(o instanceof Security)
							{
								final Security that=o;
								final String s=this.symbol;
								final String t=that.symbol;
								if(s!=null)
									{
										if(t!=null)
											{
												rv=s.compareTo(t);
											}
										else
											{
												rv=1;
											}
									}
								else
									{
										if(t!=null)
											{
												rv=-1;
											}
										else
											{
												rv=0;
											}
									}
							}
						else
							{
								rv=1;
							}
					}
				else
					{
						rv=1;
					}
				return rv;
			}
		public Security(FormattedDate rd,FormattedDate ad,String s,String n,Long l,BigDecimal p)
			{
				this.recDate=rd;
				this.asOfDate=ad;
				this.symbol=s;
				this.name=n;
				this.lot=l;
				this.price=p;
			}
		public FormattedDate getRecDate()
			{
				return recDate;
			}
		public void setRecDate(FormattedDate recDate)
			{
				this.recDate=recDate;
			}
		public FormattedDate getAsOfDate()
			{
				return asOfDate;
			}
		public void setAsOfDate(FormattedDate asOfDate)
			{
				this.asOfDate=asOfDate;
			}
		public String getName()
			{
				return name;
			}
		public void setName(String name)
			{
				this.name=name;
			}
		public Long getLot()
			{
				return lot;
			}
		public void setLot(Long lot)
			{
				this.lot=lot;
			}
		public BigDecimal getPrice()
			{
				return price;
			}
		public void setPrice(BigDecimal price)
			{
				this.price=price;
			}
		public String getSymbol()
			{
				return symbol;
			}
		public void setSymbol(String symbol)
			{
				this.symbol=symbol;
			}
		/**
		 * A null field leaves an empty column. Dates print as year/two-digit month/two-digit day,
		 * and price prints with two decimals rounded half up, so 10.005 becomes 10.01 and the
		 * extra digits are lost on reload.
		 */
		public String toRecord(char delim)
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append((this.recDate!=null ? String.format("%tY/%tm/%td",this.recDate,this.recDate,this.recDate) : "")).append(delim);		//	#recDate
				sbuf.append((this.asOfDate!=null ? String.format("%tY/%tm/%td",this.asOfDate,this.asOfDate,this.asOfDate) : "")).append(delim);	//		asOfDate
				sbuf.append((this.symbol!=null ? this.symbol.trim() : "")).append(delim);									//		symbol
				sbuf.append((this.name!=null ? this.name.trim() : "")).append(delim);										//		name
				sbuf.append((this.lot!=null ? String.format("%d",lot) : "")).append(delim);				//	lot
				sbuf.append((this.price!=null ? String.format("%.2f",this.price) : ""));						//	price
				return sbuf.toString();
			}
		public String toRecord()
			{
				return toRecord('\t');
			}
		/**
		 * Column names in the order toRecord writes them with a tab delimiter.
		 */
		public static final String TITLE_RECORD="#recDate\tasOfDate\tSymbol\tName\tLot\tPrice";
		private FormattedDate recDate,asOfDate;
		private String symbol,name;
		private Long lot;
		private BigDecimal price;
	}
