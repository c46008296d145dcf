/*
 * Models one holding as an abstract base: kind, symbol, name, quantity, book price, market price
 * and target rate, plus a record date and an as-of date. The value getters multiply quantity by a
 * price and treat a missing operand as zero. deposit and roundDown recompute bookPrice as a
 * weighted average of cost, while withdraw changes only quantity. Positions sort by symbol, and
 * toRecord writes the line whose columns TITLE_RECORD names.
 */
package com.torvoto.fe.portfolio;

import java.math.BigDecimal;
import java.util.Date;

abstract public class Position implements Comparable<Position>,Cloneable,PortfolioConstants
	{
		/**
		 * Object.clone copies fields shallowly, so each mutable Date gets its own copy and
		 * changing the clone's dates leaves the original untouched; BigDecimal and String values
		 * are immutable and stay shared.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException
		{
			Position pos=(Position)super.clone();
			if(recDate!=null)
				{
					pos.recDate=(Date)recDate.clone();
				}
			if(asOfDate!=null)
				{
					pos.asOfDate=(Date)asOfDate.clone();
				}
			return pos;
		}
		public Date getRecDate()
			{
				return recDate;
			}
		public void setRecDate(Date dt)
			{
				recDate=dt;
			}
		public Date getAsOfDate()
			{
				return asOfDate;
			}
		public void setAsOfDate(Date dt)
			{
				asOfDate=dt;
			}
		public PositionType getType()
			{
				return type;
			}
		public String getSymbol()
			{
				return symbol;
			}
		public String getSecurityName()
			{
				return securityName;
			}
		public BigDecimal getQuantity()
			{
				return quantity;
			}
		public void setQuantity(BigDecimal qty)
			{
				this.quantity=qty;
			}
		public BigDecimal getBookPrice()
			{
				return bookPrice;
			}
		public void setBookPrice(BigDecimal prc)
			{
				this.bookPrice=prc;
			}
		public BigDecimal getMarketPrice()
			{
				return marketPrice;
			}
		public void setMarketPrice(BigDecimal prc)
			{
				this.marketPrice=prc;
			}
		public BigDecimal getTargetRate()
			{
				return targetRate;
			}
		public void setTargetRate(BigDecimal rt)
			{
				this.targetRate=rt;
			}
		/**
		 * Quantity and both prices start as null, which the value getters read as zero; targetRate
		 * starts at zero.
		 */
		public Position(PositionType t,String sym,String name)
			{
				this.type=t;
				this.symbol=sym;
				this.securityName=name;
				this.targetRate=BigDecimal.ZERO;
			}
		public Position(PositionType t,String sym,String name,BigDecimal q,BigDecimal bp,BigDecimal mp)
			{
				this(t,sym,name);
				this.quantity=q;
				this.bookPrice=bp;
				this.marketPrice=mp;
			}
		public Position(PositionType t,String sym,String name,int q,double bp,double mp)
			{
				this(t,sym,name);
				this.quantity=BigDecimal.valueOf(q);
				this.bookPrice=new BigDecimal(bp).setScale(BOOK_PRICE_SCALE,BigDecimal.ROUND_HALF_EVEN);	// BigDecimal(bp)だと、14.35が14.35000000000000142108...となってしまうので、scale(8)で丸める。
				// Market price is rounded the same way with its own scale; ROUND_HALF_EVEN sends a
				// tie to the even last digit.
				this.marketPrice=new BigDecimal(mp).setScale(MARKET_PRICE_SCALE,BigDecimal.ROUND_HALF_EVEN);
			}
		/**
		 * The product's scale is the sum of both scales: quantity 100 (scale 0) times 14.35 (scale
		 * 2) gives 1435.00.
		 */
		public BigDecimal getBookValue()
			{
				BigDecimal rv;
				if(this.quantity==null || this.bookPrice==null)
					{
						//	null扱い
						rv=BigDecimal.ZERO;
					}
				else
					{
						rv=this.quantity.multiply(this.bookPrice);
					}
				return rv;
			}
		public BigDecimal getMarketValue()
			{
				BigDecimal rv;
				if(this.quantity==null || this.marketPrice==null)
					{
						//	null扱い
						rv=BigDecimal.ZERO;
					}
				else
					{
						rv=this.quantity.multiply(this.marketPrice);
					}
				return rv;
			}
		/**
		 * Resets bookPrice to the weighted average: holding 100 at 10 (book value 1000),
		 * deposit(50,16) adds 800, giving quantity 150 and bookPrice 1800/150 = 12. quantity, qty
		 * and price must be non-null; a zero new quantity leaves bookPrice null.
		 */
		public void deposit(BigDecimal qty,BigDecimal price)
			{
				BigDecimal oldBv=this.getBookValue();
				BigDecimal changeAmount=qty.multiply(price);
				BigDecimal newQty=this.quantity.add(qty);
				BigDecimal newBookPrice;
				if(newQty==null || newQty.compareTo(BigDecimal.ZERO)==0)
					{
						newBookPrice=null;
					}
				else
					{
						newBookPrice=
							oldBv.add(changeAmount)
								.divide(newQty,MATH_CONTEXT);
					}
				this.quantity=newQty;
				this.bookPrice=newBookPrice;
			}
		/**
		 * bookPrice is kept, so the remaining units carry the same unit cost and book value falls
		 * in proportion.
		 */
		public void withdraw(BigDecimal qty)
			{
				this.quantity=this.quantity.subtract(qty);
			}
		/**
		 * Cuts quantity to a multiple of divisor and returns the market value cut off: 1234 with
		 * divisor 100 at price 500 leaves 1200 and returns 17000. quantity and marketPrice must be
		 * set and divisor non-zero.
		 */
		public BigDecimal roundDown(BigDecimal divisor,Position orgPos)
			{
				BigDecimal oldMv=this.quantity.multiply(this.marketPrice);
				BigDecimal newQty=this.quantity.divideToIntegralValue(divisor).multiply(divisor);
				BigDecimal newMv=newQty.multiply(this.marketPrice);
				BigDecimal mvDiff=oldMv.subtract(newMv);
				//	端株を丸めた結果、数量が元のポジションより増えた場合は、
				//	増加分を時価で取得したものとして、元の取得コストに加えて単価を計算し直す。
				if(orgPos!=null)
					{
						BigDecimal orgQty=orgPos.getQuantity();
						// Example: orgPos holds 1000 with book value 400000 and newQty is 1100 at
						// price 500, so bookPrice becomes (400000+50000)/1100. Otherwise bookPrice
						// is unchanged.
						if(newQty.compareTo(orgQty)>0)
							{
								BigDecimal qtyIncr=newQty.subtract(orgQty);
								BigDecimal orgBv=orgPos.getBookValue();
								BigDecimal changeAmount=qtyIncr.multiply(this.marketPrice);
								BigDecimal newBookPrice;
								if(newQty==null || newQty.compareTo(BigDecimal.ZERO)==0)
									{
										newBookPrice=null;
									}
								else
									{
										newBookPrice=
											orgBv.add(changeAmount)
												.divide(newQty,MATH_CONTEXT);
									}
								this.bookPrice=newBookPrice;
							}
					}
				this.quantity=newQty;
				return mvDiff;
			}
		public abstract BigDecimal getProfitLoss();
		/**
		 * securityName and marketPrice are not written; a null field leaves an empty column, and
		 * %.16g prints 16 significant digits, so 12 becomes 12.00000000000000. type must be
		 * non-null.
		 */
		public String toRecord(char delim)
			{
				StringBuffer sbuf=new StringBuffer();
				sbuf.append((this.recDate!=null ? String.format("%tY/%tm/%td",this.recDate,this.recDate,this.recDate) : "")).append(delim);			//	#recDate
				sbuf.append((this.asOfDate!=null ? String.format("%tY/%tm/%td",this.asOfDate,this.asOfDate,this.asOfDate) : "")).append(delim);	//	asOfDate
				sbuf.append(this.type.name()).append(delim);																//	posType
				sbuf.append((this.symbol!=null ? this.symbol.trim() : "")).append(delim);									//	symbol
				sbuf.append((this.quantity!=null ? String.format("%.16g",this.quantity) : "")).append(delim);				//	quantity
				sbuf.append((this.bookPrice!=null ? String.format("%.16g",this.bookPrice) : "")).append(delim);				//	bookPrice
				sbuf.append((this.targetRate!=null ? String.format("%.16g",this.targetRate) : ""));									//	targetRate
				return sbuf.toString();
			}
		public String toRecord()
			{
				return toRecord('\t');
			}
		public String toString()
			{
				return String.format("%s,%s(%s),%g,%g,%g,%g.",
					this.type,
					this.symbol,this.securityName,
					this.quantity,this.bookPrice,this.marketPrice,this.targetRate);
			}
		/**
		 * Symbol alone decides, so positions of different types with one symbol compare as 0; a
		 * null symbol sorts first, and a null argument sorts before this.
		 */
		@Override
		public int compareTo(Position that)
			{
				int rv;
				if(that!=null)
					{
						String sym=that.getSymbol();
						if(this.symbol!=null)
							{
								if(sym!=null)
									{
										rv=this.symbol.compareTo(sym);
									}
								else
									{
										//	null は小さいと見なす
										rv=1;
									}
							}
						else
							{
								if(sym!=null)
									{
										//	null は小さいと見なす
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
				return rv;
			}
		public static final String TITLE_RECORD="#recDate\tasOfDate\tposType\tsymbol\tquantity\tbookPrice\ttargetRate";
		protected PositionType type;
		protected Date recDate,asOfDate;
		protected String symbol,securityName;
		protected BigDecimal quantity,bookPrice,marketPrice,targetRate;
	}
