/*
 * Turns the difference between a current and a target portfolio into trade orders, plus one final
 * cash or collateral transfer. The public generateOrders sends the long positions, then the short
 * positions, of both portfolios through the protected merge. The merge pairs positions by symbol
 * and opens, closes or resizes each one, using addOrderToModifyQuantity for resizes. Each step
 * returns a signed cash change, which the public method nets against the cash gap between the two
 * portfolios. Both portfolios and both order lists must be set before the public generateOrders
 * runs, because the lists are filled in place.
 */
package com.torvoto.fe.portfolio.rebalance;

import com.torvoto.fe.portfolio.BuySellIndicator;
import com.torvoto.fe.portfolio.Order;
import com.torvoto.fe.portfolio.Portfolio;
import com.torvoto.fe.portfolio.Position;
import com.torvoto.fe.portfolio.PositionType;
import com.torvoto.fe.portfolio.Securities;
import com.torvoto.fe.portfolio.Security;
import com.torvoto.util.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public class OrderGenerator
implements RebalancerConstants{
	/**
	 * Looked up by symbol for each position to get the market price, name and lot size that every
	 * order uses.
	 */
	private Securities securities;
	protected Portfolio currentPortfolio;
	protected Portfolio targetPortfolio;
	/**
	 * Output lists filled in place by generateOrders. They must be non-null beforehand because the
	 * merge calls clear on them, and the getters hand back these same lists.
	 */
	protected ArrayList<Order> longOrders;
	protected ArrayList<Order> shortOrders;
	
	/**
	 * @return currentPortfolio
	 */
	public Portfolio getCurrentPortfolio(){
		return currentPortfolio;
	}
	/**
	 * @param pf Portfolio to set
	 */
	public void setCurrentPortfolio(Portfolio pf){
		currentPortfolio = pf;
	}
	/**
	 * @return targetPortfolio
	 */
	public Portfolio getTargetPortfolio(){
		return targetPortfolio;
	}
	/**
	 * @param pf Portfolio to set
	 */
	public void setTargetPortfolio(Portfolio pf){
		targetPortfolio = pf;
	}
	/**
	 * @return longOrders
	 */
	public ArrayList<Order> getLongOrders(){
		return longOrders;
	}
	/**
	 * @param lo ArrayList of long orders to set
	 */
	public void setLongOrders(ArrayList<Order> lo){
		longOrders = lo;
	}
	/**
	 * @return shortOrders
	 */
	public ArrayList<Order> getShortOrders(){
		return shortOrders;
	}
	/**
	 * @param so ArrayList of short orders to set
	 */
	public void setShortOrders(ArrayList<Order> so){
		shortOrders = so;
	}
	/**
	 * Constructor
	 */
	public OrderGenerator(Securities secs){
		securities = secs;
	}
	/**
	 * Drops the securities reference when the object is finalized.
	 */
	@Override
	protected void finalize(){
		securities = null;
	}
	/**
	 * Returns the next position, or null once the iterator is exhausted; the merge loop uses null
	 * as its end-of-list marker.
	 */
	protected Position nextPosition(Iterator<Position> itr){
		Position pos;
		if(itr.hasNext())
			pos = itr.next();
		else
			pos = null;
		return pos;
	}
	/**
	 * Emits the orders that move one security from currentQty to targetQty and returns the cash
	 * change they cause: positive for cash received, negative for cash paid. Equal quantities emit
	 * nothing and return zero. Each order is added only when its quantity is positive. A lot of
	 * zero makes divideAndRemainder throw ArithmeticException.
	 */
	protected BigDecimal addOrderToModifyQuantity(ArrayList<Order> orders, PositionType type, Security sec,
			BigDecimal currentQty, BigDecimal targetQty){
		BigDecimal cashFluc = BigDecimal.ZERO;
		int qtyCmp = currentQty.compareTo(targetQty);
		BigDecimal mktPrc = sec.getPrice();
		switch(type){
		case LONG:
			if(qtyCmp<0){
				// Buying splits the difference into a round-lot part and an odd-lot remainder.
				// Example with lot 100, current 150, target 420: buyQty is 270 and the remainder
				// is 70, so it emits BUY 200 then BUY 70, and cash falls by 270 times the price.
				BigDecimal buyQty = targetQty.subtract(currentQty);
				BigDecimal lotBd = BigDecimal.valueOf(sec.getLot().longValue());
				BigDecimal[] divideResult = buyQty.divideAndRemainder(lotBd);
				BigDecimal buyQtyR = divideResult[1];
				Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.BUY,
						buyQty.subtract(buyQtyR), mktPrc);
				if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
					orders.add(ordU);
				Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(),
						BuySellIndicator.BUY, buyQtyR, mktPrc);
				if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
					orders.add(ordR);
				BigDecimal cf = buyQty.multiply(sec.getPrice());
				cashFluc = cashFluc.subtract(cf);
			} else if(qtyCmp>0){
				/* Split into round-lot and odd-lot orders. */
				
				BigDecimal lotBd = BigDecimal.valueOf(sec.getLot().longValue());
				// Reducing a long compares the lot quotient and remainder of both quantities, so
				// whole lots are traded separately from odd shares.
				BigDecimal[] divideResult = currentQty.divideAndRemainder(lotBd);
				BigDecimal currentQtyQ = divideResult[0];
				BigDecimal currentQtyR = divideResult[1];
				divideResult = targetQty.divideAndRemainder(lotBd);
				BigDecimal targetQtyQ = divideResult[0];
				BigDecimal targetQtyR = divideResult[1];
				// If the target's odd part is no larger than the current one, both orders are
				// sells. Example with lot 100, current 480, target 250: SELL 200 and SELL 30.
				if(targetQtyR.compareTo(currentQtyR)<=0){
					Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL,
							(currentQtyQ.subtract(targetQtyQ)).multiply(lotBd), mktPrc);
					if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordU);
					Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL,
							currentQtyR.subtract(targetQtyR), mktPrc);
					if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordR);					
				} else{
					// Otherwise the round-lot sell overshoots and the odd part is bought back.
					// Example with lot 100, current 430, target 250: quotients 4 and 2, remainders
					// 30 and 50, so SELL 200 and BUY 20, netting 180.
					Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL,
							(currentQtyQ.subtract(targetQtyQ)).multiply(lotBd), mktPrc);
					if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordU);
					Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.BUY,
							targetQtyR.subtract(currentQtyR), mktPrc);
					if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordR);					
				}
				// Cash is credited on the net reduction only, 180 times the price in the example
				// above, not on the gross sell and buy.
				BigDecimal sellQty = currentQty.subtract(targetQty);
				BigDecimal cf = sellQty.multiply(sec.getPrice());
				cashFluc = cashFluc.add(cf);
			}
			break;
		case SHORT:
			if(qtyCmp<0){
				// Growing a short mirrors the long buy: round-lot and odd-lot SELL_SHORT orders,
				// with cash debited by the whole increase.
				BigDecimal ssQty = targetQty.subtract(currentQty);
				BigDecimal lotBd = BigDecimal.valueOf(sec.getLot().longValue());
				BigDecimal[] divideResult = ssQty.divideAndRemainder(lotBd);
				BigDecimal ssQtyR = divideResult[1];
				Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL_SHORT,
						ssQty.subtract(ssQtyR), mktPrc);
				if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
					orders.add(ordU);
				Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL_SHORT,
						ssQtyR, mktPrc);
				if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
					orders.add(ordR);
				BigDecimal cf = ssQty.multiply(sec.getPrice());
				cashFluc = cashFluc.subtract(cf);
			} else if(qtyCmp>0){
				// Shrinking a short splits the quantities the same way as the long sell case,
				// using BUY_BACK in place of SELL.
				BigDecimal lotBd = BigDecimal.valueOf(sec.getLot().longValue());
				BigDecimal[] divideResult = currentQty.divideAndRemainder(lotBd);
				BigDecimal currentQtyQ = divideResult[0];
				BigDecimal currentQtyR = divideResult[1];
				divideResult = targetQty.divideAndRemainder(lotBd);
				BigDecimal targetQtyQ = divideResult[0];
				BigDecimal targetQtyR = divideResult[1];
				// Buy-back orders leave cashFluc unchanged in this branch.
				if(targetQtyR.compareTo(currentQtyR)<=0){
					Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.BUY_BACK,
							(currentQtyQ.subtract(targetQtyQ)).multiply(lotBd), mktPrc);
					if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordU);
					Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.BUY_BACK,
							currentQtyR.subtract(targetQtyR), mktPrc);
					if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordR);					
				} else{
					Order ordU = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.BUY_BACK,
							(currentQtyQ.subtract(targetQtyQ)).multiply(lotBd), mktPrc);
					if(ordU.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordU);
					// When the target's odd part exceeds the current one, the round-lot buy-back
					// overshoots, so the gap is shorted again. Only this SELL_SHORT amount is
					// debited from cash.
					BigDecimal ssQty = targetQtyR.subtract(currentQtyR);
					Order ordR = new Order(Rebalancer.today, sec.getSymbol(), sec.getName(), BuySellIndicator.SELL_SHORT,
							ssQty, mktPrc);
					if(ordR.getQuantity().compareTo(BigDecimal.ZERO)>0)
						orders.add(ordR);
					BigDecimal cf = ssQty.multiply(sec.getPrice());
					cashFluc = cashFluc.subtract(cf);
				}
			}
			break;
		default:
			// Any other position type emits no orders and leaves the cash change at zero.
			Logger.logger.warn(String.format("Unexpected position type %s", type));
		}
		return cashFluc;
	}
	
	/**
	 * Core logic for generating orders.
	 * Generate orders to modify positions in the current portfolio to
	 * the corresponding portfolio in the target portfolio.
	 * Positions to be liquidated are dropped.
	 * Return the total amount of cash fluctuation.
	 * @param orders ArrayList of Orders
	 * @param currentPositions ArrayList of Position
	 * @param targetPositions ArrayList of Position
	 * @return cashFluc BigDecimal
	 */
	protected BigDecimal generateOrders(ArrayList<Order> orders,
			ArrayList<Position> currentPositions, ArrayList<Position> targetPositions){
		// The walk is a sorted merge: it pairs matching symbols correctly only when both lists are
		// in ascending symbol order, because each step advances past the smaller symbol.
		BigDecimal cashFluc = BigDecimal.ZERO;
		// Clearing first discards any orders left from a previous run on the same list.
		orders.clear();
		Iterator<Position> currentItr = currentPositions.iterator();
		Iterator<Position> targetItr = targetPositions.iterator();
		Position currentPos = nextPosition(currentItr);
		Position targetPos = nextPosition(targetItr);
		while(currentPos!=null || targetPos!=null){
			// The current list is exhausted, so every remaining target position is new and is
			// opened at its full quantity.
			if(currentPos==null){
				PositionType targetType = targetPos.getType();
				String targetSym = targetPos.getSymbol();
				Security sec = securities.getSecurity(targetSym);
				BigDecimal mktPrc = sec.getPrice();
				BigDecimal targetQty = targetPos.getQuantity();
				switch(targetType){
				case LONG:
					// buy all position in a new security.
					Order ord = new Order(Rebalancer.today, targetSym, sec.getName(),
							BuySellIndicator.BUY, targetQty, mktPrc);
					orders.add(ord);
					BigDecimal cf = targetQty.multiply(sec.getPrice());
					cashFluc = cashFluc.subtract(cf);
					break;
				case SHORT:
					// sell all position in a new security.
					ord = new Order(Rebalancer.today, targetSym, sec.getName(),
							BuySellIndicator.SELL_SHORT, targetQty, mktPrc);
					orders.add(ord);
					// Short sales are debited from cash here, with the same sign as a buy.
					cf = targetQty.multiply(sec.getPrice());
					cashFluc = cashFluc.subtract(cf);
					break;
				default:
					Logger.logger.warn(String.format("Unexpected position type %s", targetType));		
				}
				targetPos = nextPosition(targetItr);
			} else if(targetPos==null){
				// The target list is exhausted, so each remaining current position is closed in
				// full.
				PositionType currentType = currentPos.getType();
				String currentSym = currentPos.getSymbol();
				Security sec = securities.getSecurity(currentSym);
				BigDecimal mktPrc = sec.getPrice();
				BigDecimal currentQty = currentPos.getQuantity();
				Order ord;
				switch(currentType){
				case LONG:
					// Sell all position.
					ord = new Order(Rebalancer.today, currentSym, sec.getName(),
							BuySellIndicator.SELL, currentQty, mktPrc);
					orders.add(ord);
					BigDecimal cf = currentQty.multiply(sec.getPrice());
					cashFluc = cashFluc.add(cf);
					break;
				case SHORT:
					// Buying back a whole short adds no cash change.
					ord = new Order(Rebalancer.today, currentSym, sec.getName(),
							BuySellIndicator.BUY_BACK, currentQty, mktPrc);
					orders.add(ord);
					break;
				default:
					Logger.logger.warn(String.format("Unexpected position type %s", currentType));			
				}
				currentPos = nextPosition(currentItr);
			} else{
				PositionType currentType = currentPos.getType();
				PositionType targetType = targetPos.getType();
				// On a type mismatch only the current position is skipped; the target position
				// stays and is compared with the next current one.
				if(!currentType.equals(targetType)){
					Logger.logger.warn(String.format("Position type does not match %s != %s. Skipping %s.",currentType,targetType,currentPos));
					currentPos = nextPosition(currentItr);
					continue;
				}
				String currentSym = currentPos.getSymbol();
				String targetSym = targetPos.getSymbol();
				// A null symbol on either side skips that position without emitting orders; the
				// nested branches below cover each combination.
				if(currentSym!=null){
					if(targetSym!=null){
						// Symbols are compared with String.compareTo, so the ordering is
						// lexicographic by character code.
						int symCmp = currentSym.compareTo(targetSym);
						if(symCmp==0){
							// add order to modify qty.
							Security sec = securities.getSecurity(currentSym);
							BigDecimal cf = addOrderToModifyQuantity(orders, currentType, sec,
									currentPos.getQuantity(), targetPos.getQuantity());
							cashFluc = cashFluc.add(cf);
							currentPos = nextPosition(currentItr);
							targetPos = nextPosition(targetItr);
						} else if(symCmp<0){
							// (currentSym,currentType) is deleted, sell all.
							Security sec = securities.getSecurity(currentSym);
							// A smaller current symbol cannot appear later in the sorted target
							// list, so that position is closed in full: a long is sold for cash
							// and a short is bought back with no cash change.
							BigDecimal mktPrc = sec.getPrice();
							BigDecimal currentQty = currentPos.getQuantity();
							switch(currentType){
							case LONG:
								// sell all position
								Order ord = new Order(Rebalancer.today, currentSym, sec.getName(),
										BuySellIndicator.SELL, currentQty, mktPrc);
								orders.add(ord);
								BigDecimal cf = currentQty.multiply(sec.getPrice());
								cashFluc = cashFluc.add(cf);
								break;
							case SHORT:
								ord = new Order(Rebalancer.today, currentSym, sec.getName(),
										BuySellIndicator.BUY_BACK, currentQty, mktPrc);
								orders.add(ord);
								break;
							default:
								Logger.logger.warn(String.format("Unexpected position type %s", currentType));			
							}
							currentPos = nextPosition(currentItr);
						} else if(symCmp>0){
							// (targetSym,targetType) is an addition, buy all target position.
							Security sec = securities.getSecurity(targetSym);
							// A smaller target symbol is not held now, so it is opened at the full
							// target quantity. currentType equals targetType here because
							// mismatches were skipped above.
							BigDecimal mktPrc = sec.getPrice();
							BigDecimal targetQty = targetPos.getQuantity();
							switch(currentType){
							case LONG:
								// buy all position
								Order ord = new Order(Rebalancer.today, targetSym, sec.getName(),
										BuySellIndicator.BUY, targetQty, mktPrc);
								orders.add(ord);
								BigDecimal cf = targetQty.multiply(sec.getPrice());
								cashFluc = cashFluc.subtract(cf);
								break;
							case SHORT:
								ord = new Order(Rebalancer.today, targetSym, sec.getName(),
										BuySellIndicator.SELL_SHORT, targetQty, mktPrc);
								orders.add(ord);
								cf = targetQty.multiply(sec.getPrice());
								cashFluc = cashFluc.subtract(cf);
								break;
							default:
								Logger.logger.warn(String.format("Unexpected position type %s", currentType));			
							}
							targetPos = nextPosition(targetItr);
						} else{
							Logger.logger.warn(String.format("Unexpected comparison %d", symCmp));
							currentPos = nextPosition(currentItr);
							targetPos = nextPosition(targetItr);
						}
					} else{
						// target side skipped
						targetPos = nextPosition(targetItr);
					}
				} else if(targetSym!=null){
					// current side skipped
					currentPos = nextPosition(currentItr);
				} else{
					// Both sides skipped.
					currentPos = nextPosition(currentItr);
					targetPos = nextPosition(targetItr);
				}
			}
		}
		return cashFluc;
	}
	
	/**
	 * Creates a list of orders to modify the current portfolio to the target portfolio.
	 * Fills the members longOrders and shortOrders.
	 */
	public void generateOrders(){
		// The long and short sides are merged separately into longOrders and shortOrders.
		ArrayList<Position> currentLongPositions = currentPortfolio.getLongPositions();
		ArrayList<Position> currentShortPositions = currentPortfolio.getShortPositions();
		ArrayList<Position> targetLongPositions = targetPortfolio.getLongPositions();
		ArrayList<Position> targetShortPositions = targetPortfolio.getShortPositions();
		BigDecimal cashFlucLong = generateOrders(longOrders, currentLongPositions, targetLongPositions);
		BigDecimal cashFlucShort = generateOrders(shortOrders, currentShortPositions, targetShortPositions);
		BigDecimal currentCashAmount = currentPortfolio.getCash();
		BigDecimal targetCashAmount = targetPortfolio.getCash();
		// The remaining gap is target cash minus current cash, less what the trades already move.
		// Example: current cash 1000, target 1500, long change +800 and short change -200 give
		// 1500-1000-800+200 = -100.
		BigDecimal cashFluc = targetCashAmount.subtract(currentCashAmount).subtract(cashFlucLong).subtract(cashFlucShort);
		// Rounding to AMOUNT_SCALE with HALF_EVEN happens before the sign test, so a gap that
		// rounds to zero emits no transfer.
		cashFluc = cashFluc.setScale(AMOUNT_SCALE, RoundingMode.HALF_EVEN);
		int cmp = cashFluc.compareTo(BigDecimal.ZERO);
		// A negative gap, like -100 above, becomes a CASH_TO_COLLATERAL order of 100 at unit
		// price; a positive gap becomes COLLATERAL_TO_CASH. Both use COLL as symbol and name and
		// are appended after the short orders.
		if(cmp<0){
			Order ord = new Order(Rebalancer.today, PositionType.COLL.name(), PositionType.COLL.name(),
					BuySellIndicator.CASH_TO_COLLATERAL, cashFluc.negate(), BigDecimal.ONE);
			shortOrders.add(ord);
		} else if(cmp>0){
			Order ord = new Order(Rebalancer.today, PositionType.COLL.name(), PositionType.COLL.name(),
					BuySellIndicator.COLLATERAL_TO_CASH, cashFluc, BigDecimal.ONE);
			shortOrders.add(ord);			
		}
	}
}
