/*
 * Keeps a catalogue of securities keyed by symbol in a sorted map, with a list copy rebuilt from
 * the map's values in ascending symbol order. The catalogue is filled either by a two-file load,
 * where a data file gives names and lots and a price file then adds prices and as-of dates, or
 * from one delimited file in the form save writes. Both loads clear the map first and rebuild the
 * list only when the whole read succeeds. I/O errors are logged, not thrown. The single add
 * methods touch only the map or only the list, so callers keep the two in step.
 */
package com.torvoto.fe.portfolio;

import com.torvoto.fe.portfolio.rebalance.Rebalancer;
import com.torvoto.fe.portfolio.rebalance.RebalancerConstants;
import com.torvoto.fe.portfolio.rebalance.component.FormattedDate;
import com.torvoto.util.KStringTokenizer;
import com.torvoto.util.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Securities implements RebalancerConstants
	{
		@Override
		protected void finalize()
			{
				// Only the references are dropped: the getters hand the map and list out.
				this.map=null;
				this.arrayList=null;
			}
		
		/**
		 * Returns null when no security has this symbol.
		 */
		public Security getSecurity(String symbol)
			{
				return this.map.get(symbol);
			}
		public SortedMap<String,Security> getSecurityMap()
			{
				return this.map;
			}
		public ArrayList<Security> getSecurityArrayList()
			{
				return this.arrayList;
			}
		/**
		 * A security with the same symbol is replaced; the list is not updated.
		 */
		public void addSecurityToMap(Security sec)
			{
				this.map.put(sec.getSymbol(),sec);
			}
		/**
		 * Inserts into the list only; an index above its size throws IndexOutOfBoundsException.
		 */
		public void addSecurityToArray(Security sec,int insertionPoint)
			{
				this.arrayList.add(insertionPoint,sec);
			}
		/**
		 * The TreeMap yields values in ascending symbol order, so the list comes out sorted by
		 * symbol.
		 */
		private void remakeSecurityArray()
			{
				this.arrayList.clear();
				this.arrayList.addAll(map.values());			
			}
		public void loadKabuPlus(File dataFile,File priceFile)
			{
				// Both null checks return before the map is cleared, so the existing contents
				// survive a missing file.
				if(dataFile==null)
					{
						Logger.logger.error("dataFile not specified.");
						return;
					}
				if(priceFile==null)
					{
						Logger.logger.error("priceFile not specified.");
						return;
					}
				final DateFormat dfmt=new SimpleDateFormat(KABU_PLUS_DATE_FMT_PTN);
				BufferedReader br=null;
				// Cleared before reading; if an IOException stops the load, the map keeps what was
				// read and the list is not rebuilt.
				this.map.clear();
				try
					{
						//	１．銘柄データ
						Logger.logger.info(String.format("Loading %s",dataFile.getName()));
						int dataCount=0;
						// Readers built without a charset decode with the platform default.
						br=new BufferedReader(new InputStreamReader(new FileInputStream(dataFile)),READ_BUF_SIZE);
						String line=br.readLine();
						while(line!=null)
							{
								KStringTokenizer stknz=new KStringTokenizer(line,KABU_PLUS_DELIM,KABU_PLUS_QUOTE);
								//	証券コード
								String symbol=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
								// A first column of "SC" marks the title row; an empty line has no
								// first column and is skipped too.
								if(symbol==null||symbol.equalsIgnoreCase(KABU_PLUS_COMMENT_MARK))
									{
										//	タイトル行なので読み飛ばし
									}
								else
									{
										//	銘柄名
										String name=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	市場区分
										String section=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	業種
										String industry=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	時価総額
										String marketValueStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	発行済み株式数
										String issuedSharesStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	予想配当利回り
										String dividendYield=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	予想１株配当金
										String dividendPerShare=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	PER
										String perStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	PBR
										String pbrStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	EPS
										String epsStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	BPS
										String bpsStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	最低購入金額
										String minPurchaseStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	単位株
										String lotStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	生成
										FormattedDate recDate=Rebalancer.today;
										// Only symbol, name and lot are kept from this row; the
										// other columns are read just to step past them. A
										// non-numeric or empty lot throws NumberFormatException,
										// which escapes this method because only IOException is
										// caught. The security starts with a null as-of date and
										// price, which the price pass fills; a repeated symbol
										// replaces the earlier row.
										Long lot=(lotStr!=null ? new Long(lotStr) : null);
										Security sec=new Security(recDate,
											null,
											symbol,
											name,
											lot,
											null);
										//	登録
										this.map.put(sec.getSymbol(),sec);
										++dataCount;
									}
								//	次の行
								line=br.readLine();
							}
						br.close();
						// Clearing br after closing keeps the finally block from closing the first
						// reader again.
						br=null;
						//	２．株価データ
						Logger.logger.info(String.format("Loaded %d records from %s.",dataCount,dataFile.getName()));
						Logger.logger.info(String.format("Loading %s",priceFile.getName()));
						int priceCount=0;
						br=new BufferedReader(new InputStreamReader(new FileInputStream(priceFile)),READ_BUF_SIZE);
						line=br.readLine();
						while(line!=null)
							{
								KStringTokenizer stknz=new KStringTokenizer(line,KABU_PLUS_DELIM,KABU_PLUS_QUOTE);
								//	証券コード
								String symbol=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
								if(symbol==null||symbol.equalsIgnoreCase(KABU_PLUS_COMMENT_MARK))
									{
										//	タイトル行なので読み飛ばし
									}
								else
									{
										// Price rows may only update securities that the data file
										// created; any other symbol is logged and skipped.
										Security sec=this.map.get(symbol);
										if(sec==null)
											{
												Logger.logger.warn(String.format("Security for %s not found. Skipping %s",symbol,line));
											}
										else
											{
												//	銘柄名
												String name=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	市場区分
												String section=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	業種
												String industry=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	基準時間
												String asOfDateStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	終値or板寄気配
												String priceStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	変化
												String flucStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	変化率
												String flucRateStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	前日終値
												String prevPriceStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
												//	設定
												FormattedDate asOfDate;
												if(asOfDateStr!=null)
													{
														try
															{
																// An unparsable date leaves the as-of date null
																// instead of aborting the load.
																asOfDate=new FormattedDate(dfmt.parse(asOfDateStr));
															}
														catch(ParseException ex)
															{
																asOfDate=null;
															}
													}
												else
													{
														asOfDate=null;
													}
												sec.setAsOfDate(asOfDate);
												BigDecimal price;
												if(priceStr!=null)
													{
														try
															{
																price= new BigDecimal(priceStr);
															}
														catch(NumberFormatException ex)
															{
																//	気配等の場合
																try
																	{
																		// A non-numeric price column falls back to the
																		// previous close; if that also fails to parse, price
																		// stays null.
																		price=new BigDecimal(prevPriceStr);
																	}
																catch(NumberFormatException ex2)
																	{
																		price=null;
																	}
															}
													}
												else
													{
														price=null;
													}
												sec.setPrice(price);
												// priceCount counts only securities that got a
												// price; those with no price row keep a null price.
												if(price!=null)
													{
														++priceCount;
													}
												else
													{
														Logger.logger.warn(String.format("Cannot obtain price for %s. %s",symbol,line));
													}
											}
									}
								//	次の行
								line=br.readLine();
							}
						br.close();
						br=null;
						Logger.logger.info(String.format("Loaded %d records from %s.",priceCount,priceFile.getName()));
						// The list is refreshed only after both files are read, so it never holds
						// securities without their price pass.
						remakeSecurityArray();
					}
				catch(IOException ex)
					{
						Logger.logger.error(String.format("%s",ex.getMessage()));
						ex.printStackTrace();
					}
				finally
					{
						if(br!=null)
							{
								try
									{
										br.close();
									}
								catch(IOException ex)
									{
										Logger.logger.error(String.format("%s",ex.getMessage()));
										ex.printStackTrace();
									}
							}
					}
			}
		/**
		 * Reads tab-separated rows of recDate, asOfDate, symbol, name, lot and price, skipping
		 * lines that start with "#". Dates are yyyy/MM/dd, and an unparsable date becomes null.
		 * The map is cleared first.
		 */
		public void load(File file)
			{
				if(file==null)
					{
						Logger.logger.error("File not specified.");
						return;
					}
				final DateFormat dfmt=new SimpleDateFormat(DATE_FMT_PTN);
				BufferedReader br=null;
				Logger.logger.info(String.format("Loading %s",file.getName()));
				// The map is cleared before reading, so it ends up holding only this file's rows;
				// count includes every row that was not skipped.
				this.map.clear();
				int count=0;
				try
					{
						br=new BufferedReader(new InputStreamReader(new FileInputStream(file)),READ_BUF_SIZE);
						String line=br.readLine();
						while(line!=null)
							{
								// An empty line, like the title line, holds no security.
								if(line.startsWith(COMMENT_MARK)||line.trim().isEmpty())
									{
										//	タイトル行
									}
								else
									{
										++count;
										KStringTokenizer stknz=new KStringTokenizer(line,DELIMITERS,QUOTE_CHARS);
										//	登録日
										String recDateStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	基準日
										String asOfDateStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	証券コード
										String symbol=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	銘柄名
										String name=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	単位株
										String lotStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	価格
										String priceStr=(stknz.hasMoreTokens() ? stknz.nextToken().trim() : null);
										//	設定
										FormattedDate recDate;
										if(recDateStr!=null)
											{
												try
													{
														// The date format matches the year/month/day form
														// that Security.toRecord writes, so a saved file
														// loads back.
														recDate=new FormattedDate(dfmt.parse(recDateStr));
													}
												catch(ParseException ex)
													{
														recDate=null;
													}
											}
										else
											{
												recDate=null;
											}
										FormattedDate asOfDate=null;
										if(asOfDateStr!=null)
											{
												try
													{
														asOfDate=new FormattedDate(dfmt.parse(asOfDateStr));
													}
												catch(ParseException ex)
													{
														asOfDate=null;
													}
											}
										else
											{
												asOfDate=null;
											}
										// An empty lot, as save writes for null, reads as null. A
										// non-numeric lot or price throws NumberFormatException,
										// which this method does not catch.
										Long lot=(lotStr!=null&&!lotStr.isEmpty() ? new Long(lotStr) : null);
										BigDecimal price=(priceStr!=null ? new BigDecimal(priceStr) : null);
										//	生成
										Security sec=new Security(recDate,
											asOfDate,
											symbol,
											name,
											lot,
											price);
										//	登録
										this.map.put(sec.getSymbol(),sec);
									}
								//	次の行
								line=br.readLine();
							}
						// Rebuilt only after the whole file is read; an IOException skips this and
						// leaves the list stale.
						remakeSecurityArray();
						Logger.logger.info(String.format("Loaded %d records.",count));
					}
				catch(IOException ex)
					{
						Logger.logger.error(String.format("%s",ex.getMessage()));
						ex.printStackTrace();
					}
				finally
					{
						if(br!=null)
							{
								try
									{
										br.close();
									}
								catch(IOException ex)
									{
										Logger.logger.error(String.format("%s",ex.getMessage()));
										ex.printStackTrace();
									}
							}
					}
			}
		/**
		 * Overwrites the file with a title line and one row per security in ascending symbol
		 * order, so load can read it back. Each security's recDate is set to Rebalancer.today in
		 * memory before it is written. Price is written with two decimals, so a round trip turns
		 * 1234.567 into 1234.57.
		 */
		public void save(File file)
			{
				if(file==null)
					{
						Logger.logger.error("File not specified.");
						return;
					}
				Logger.logger.info(String.format("Writing to %s",file.getName()));
				BufferedWriter bw=null;
				int count=0;
				try
					{
						bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)),WRITE_BUF_SIZE);
						bw.write(Security.TITLE_RECORD);
						bw.newLine();
						for(Map.Entry<String,Security> entry : this.map.entrySet())
							{
								Security sec=entry.getValue();
								sec.setRecDate(Rebalancer.today);
								bw.write(sec.toRecord());
								bw.newLine();
								++count;
							}
						Logger.logger.info(String.format("Wrote %d records.",count));
					}
				catch(IOException ex)
					{
						Logger.logger.error(String.format("%s",ex.getMessage()));
						ex.printStackTrace();
					}
				finally
					{
						if(bw!=null)
							{
								try
									{
										// Flushing before close pushes out the last buffered rows;
										// this runs after a write error too.
										bw.flush();
										bw.close();
									}
								catch(IOException ex)
									{
										Logger.logger.error(String.format("%s",ex.getMessage()));
										ex.printStackTrace();
									}
							}
					}
			}
		public void clear()
			{
				this.map.clear();
				remakeSecurityArray();			
			}
		/**
		 * loadKabuPlus already rebuilds the list on success; the extra rebuild makes the list
		 * match the map even after a failed or skipped load.
		 */
		public void init()
			{
				loadKabuPlus(this.kabuPlusDataFile,this.kabuPlusPriceFile);
				remakeSecurityArray();
			}
		public File getKabuPlusDataFile()
			{
				return kabuPlusDataFile;
			}
		public void setKabuPlusDataFile(File f)
			{
				this.kabuPlusDataFile=f;
			}
		public File getKabuPlusPriceFile()
			{
				return kabuPlusPriceFile;
			}
		public void setKabuPlusPriceFile(File f)
			{
				this.kabuPlusPriceFile=f;
			}
		private ArrayList<Security> arrayList=new ArrayList<Security>();
		public static final String COLLATERAL_SYMBOL="COLL";
		public static final String COLLATERAL_NAME="Collateral";
		public static final String CASH_SYMBOL="CASH";
		public static final String CASH_NAME="Cash";
		/**
		 * Holds one security per symbol, sorted in ascending String order of the symbol.
		 */
		private SortedMap<String,Security> map=new TreeMap<String,Security>();
		/**
		 * Delimiter and quote characters passed to the tokenizer for both files that loadKabuPlus
		 * reads.
		 */
		public static final String KABU_PLUS_DELIM=",";
		public static final String KABU_PLUS_QUOTE="\"";
		private File kabuPlusDataFile,kabuPlusPriceFile;
	}
