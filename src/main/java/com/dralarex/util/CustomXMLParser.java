/*
 * Fetches XML responses over HTTP and turns them into app objects: a promotional ad image and
 * link, branch location lists, rate pages, and remote-deposit account and submission results. The
 * URL-based parsers send their request through getHttpRequest and getDoc, which clean the raw
 * text, cut out the XML between a start tag and "</BODY>", and build a DOM. The remote-deposit
 * parsers take an already fetched response string and do the same cleanup and cutting inline. Each
 * parser then walks the DOM using the getNodeValue helpers, which yield "" instead of failing. Any
 * exception makes a public parser return null rather than a partial result.
 */
package com.dralarex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;

import com.dralarex.android.lfcuv2.MShiftApplication;
import com.dralarex.locations.LocationGroup;
import com.dralarex.locations.LocationItem;
import com.dralarex.locations.LocationsList;
import com.dralarex.rates.DetailGroup;
import com.dralarex.rates.Details;
import com.dralarex.rates.RatesData;
import com.dralarex.rdc.RDCAccount;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomXMLParser {

	/**
	 * Keys shared by parseRDCResponse: the same strings name the XML elements it reads and the
	 * keys of the map it returns, so callers look values up with these constants.
	 */
	public static String statusKey = "STATUS";
	public static String messageKey = "MESSAGE";
	public static String sessionIdKey = "SESSIONID";
	public static String memberNameKey = "MEMBERNAME";
	public static String memberNumberKey = "MEMBERNUMBER";
	public static String accountsKey = "ACCOUNTS";
	
	/**
	 * Returns a two-slot array: index 0 is the ad Bitmap and index 1 is the target link, or null
	 * when there is no "targeturl" element. Returns null if anything fails, for example when there
	 * is no "promotion" or "url" element.
	 */
	public static Object[] parseAdXML(String adUrl, MShiftApplication app) {
		
		MshiftUtility.log("adUrl", adUrl);

		Object[] objs = null;

		try {
			String tag = "promotion";
			Document doc = getDoc(adUrl, tag);

			Element element = (Element) doc.getElementsByTagName("promotion")
					.item(0);

			Element eElement = (Element) element.getElementsByTagName("url")
					.item(0);
			
			// create array size of 2, for the object
			objs = new Object[2];
			
			String imageUrl = eElement.getFirstChild().getNodeValue();	
			
			Element targeturlElement = (Element)element.getElementsByTagName("targeturl").item(0);
			
			if (targeturlElement != null) {
				String targeturl = targeturlElement.getFirstChild().getNodeValue();	
				objs[1] = targeturl;
			} else 
				objs[1] = null;
			
			// The app caches the last image URL and bitmap, so an unchanged ad URL reuses the
			// cached image instead of downloading it again.
			String currentUrl = app.getImageURL();
			
			// compare imageUrl with current url from app
			if (currentUrl != null && currentUrl.equals(imageUrl)) {
				// get image from app
				objs[0] = app.getAdImage();
			} else {
				// store the new url to the app
				MshiftUtility.log("imageUrl", imageUrl);
				// The new URL is stored before the download; if decoding yields null, the URL is
				// cleared again so the next call retries instead of matching a URL whose image
				// never loaded.
				app.setImageURL(imageUrl);
				
				// get image from imageUrl
				URL url = new URL(imageUrl);
				objs[0] = getRemoteImage(url);
				if (objs[0] == null) app.setImageURL(null);
			}
				

		} catch (Exception e) {
			MshiftUtility.log("parse error", "Error getting ad xml");
			e.printStackTrace();
			objs =  null;
		}

		return objs;

	}
	
	/**
	 * Reads the URL content through FlushedInputStream and decodes it; any failure is swallowed
	 * and gives null, which parseAdXML checks.
	 */
	private static Bitmap getRemoteImage(final URL aURL) {
		Bitmap bm = null;
	    try {
	        try (InputStream is = (InputStream) aURL.getContent()) {
	            bm = BitmapFactory.decodeStream(new FlushedInputStream(is));
	        }
	    } catch (final Exception e) {
	    }

	    return bm;
	}

	/**
	 * Builds a LocationsList of named groups, each holding LocationItems. When the RESULT element
	 * carries a non-empty ERROR text, the list holds only that message; on any exception the
	 * result is null.
	 */
	public static LocationsList parseLocations(String locationsUrl) {

		MshiftUtility.log("locationsUrl", locationsUrl);

		LocationsList locationsList = null;

		try {
			String tag = "LocationFindResp";
			Document doc = getDoc(locationsUrl, tag);

			locationsList = new LocationsList();
			
			Element resultElement = (Element) doc
					.getElementsByTagName("RESULT").item(0);
			
			// A missing ERROR element gives "" through the helper, so its absence counts as
			// success.
			String error = getNodeValueByElementName(resultElement, "ERROR");
			
			if (error.length() == 0) {

				NodeList groupsNodeList = resultElement.getElementsByTagName("GROUP");

				int groupsNodeListLength = groupsNodeList.getLength();
				for (int i = 0; i < groupsNodeListLength; i++) {
					Element groupElement = (Element) groupsNodeList.item(i);
					
					String name = getNodeValueByElementName(groupElement, "GROUPNAME");
					
					LocationGroup group = new LocationGroup(name);
					locationsList.add(group);
					
					NodeList locationsNodeList = groupElement.getElementsByTagName("LOCATION");
					
					int locationsNodeListLength = locationsNodeList.getLength(); 
					for(int j = 0; j < locationsNodeListLength; j++) {
						Element locationElement = (Element)locationsNodeList.item(j);
						
						LocationItem locationItem = new LocationItem();
						group.add(locationItem);
						
						// Each key is both the XML tag read and the field name passed to
						// LocationItem.set; a missing tag stores "".
						String keys[] = new String[] { "NAME", "STREET", "STREET2", "CITY", "STATE", "ZIP", "PHONE", "FAX", "DISTANCE", "DISTANCEUNIT", "LATITUDE", "LONGITUDE", "LOCATIONTYPE" };
					
						int keysLength = keys.length;
						for (int k = 0; k < keysLength; k++) {
							
							String key = keys[k];
							
							String value = getNodeValueByElementName(locationElement, key);
							// getDoc escapes every '&', so an entity such as "&lt;" in the feed
							// comes out of the parser still as the literal text "&lt;"; this turns
							// it back into '<'.
							value = value.replaceAll("&lt;", "<");
							locationItem.set(key, value);
						}
						
						// check if Address Details tag is available
						NodeList addressDetailsNodeList = locationElement.getElementsByTagName("ADDRESSDETAILS");
						
						// Only the first ADDRESSDETAILS block is used, and each DETAIL text is
						// added in document order.
						if (addressDetailsNodeList.getLength() > 0) {
							Element addressDetailsElement = (Element) addressDetailsNodeList.item(0);

							NodeList addressDetails = addressDetailsElement
									.getElementsByTagName("DETAIL");
							
							for (int k = 0, kchildCount = addressDetails.getLength(); k < kchildCount; k++) {
								Node childNode = addressDetails.item(k);
								String addressDetail = getNodeValue(childNode);
								
								locationItem.getAddressDetails().add(addressDetail);
							}
						}

						NodeList otherDetailsNodeList = locationElement.getElementsByTagName("OTHERDETAILS");
						
						if (otherDetailsNodeList.getLength() > 0) {
							Element otherDetailsElement = (Element) otherDetailsNodeList.item(0);
							
							NodeList otherDetails = otherDetailsElement.getElementsByTagName("DETAIL");
							
							for (int k = 0, kchildCount = otherDetails
									.getLength(); k < kchildCount; k++) {

								Node childNode = otherDetails.item(k);
								String detail = getNodeValue(childNode);
								String type;
								
								Element childElement = (Element) childNode;
								type = childElement.getAttribute("type");
								
								// Details whose type attribute is "header" are wrapped in bold
								// tags so the display can style them; getAttribute returns "" for
								// a missing attribute, so those stay plain.
								if (type != null && type.equals("header")) {
									detail = "<b>" + detail + "</b>";
								}
								
								locationItem.getDetails().add(detail);

							}
						}

						
					}
					
					
					
					
				}
			} else 
				locationsList.setErrorMessage(error);
		} catch (Exception e) {
			MshiftUtility.log("parse error", "Error parsing locations xml");
			e.printStackTrace();
			locationsList = null;
		}
		return locationsList;
	}
	
	/**
	 * Fetches the URL and returns a normalized DOM of the text from beginTag up to, but not
	 * including, "</BODY>". Throws if the request gave no text, if either marker is missing, or if
	 * the cut text is not well-formed XML.
	 */
	public static Document getDoc(String url, String beginTag)
			throws ParserConfigurationException, SAXException, IOException {

		MshiftUtility.log("url", url);
		// set result
		String result = getHttpRequest(url);
		// sort the message
		result = result.replace("&", "&amp;").replaceAll("'", "&#39;");
		// Removes these tags, and the swap puts "</b></u>" in nesting order, so the cut text stays
		// well-formed XML.
		result = result.replaceAll("<BR>", "");
		result = result.replaceAll("</u></b>", "</b></u>");
		MshiftUtility.log("xmlText", result);
		
		// get the index position of the start position of xml
		int xmlBegin = 0;
		
		// Callers other than the rates feed pass a bare tag name such as "promotion", so stepping
		// back one character includes its '<'. For example, "x<promotion>" gives index 2 - 1 = 1.
		// The rates call already passes "<RATES>" with the bracket.
		if (!url.contains("rates_xml")) {
			xmlBegin = result.indexOf(beginTag) - 1;	
		} else {
			xmlBegin =result.indexOf(beginTag);
		}
		
		// get the end index position of the last tag
		int xmlEnd = result.indexOf("</BODY>");
		
		// replace result with new result with begin and end position of the xml
		result = result.substring(xmlBegin, xmlEnd);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(result)));

		// Normalizing merges adjacent text nodes, so getFirstChild().getNodeValue() in the helpers
		// returns the whole text of an element.
		doc.getDocumentElement().normalize();
		return doc;
	}
	
	/**
	 * Performs a GET with the shared client and returns the body as read by MshiftUtility.request.
	 * On any exception it returns null, which makes getDoc fail and the calling parser return
	 * null.
	 */
	public static String getHttpRequest(String url) {
		HttpClient httpClient = CustomHttpClient.getHttpClient();
		final HttpGet getMethod = new HttpGet(url);
		String result = null;
		
		try {
			HttpResponse response = httpClient.execute(getMethod);
			
			result = MshiftUtility.request(response);
			
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return result;		
	}

	/**
	 * Returns a map from each PAGE's id attribute to its content. A "list" page maps to two
	 * parallel lists, labels at index 0 and target IDs at index 1. A "detail" page maps to a
	 * RatesData. Pages with duplicate ids overwrite earlier ones, and other page types are only
	 * logged.
	 */
	public static HashMap<String, Object> parseRates(String ratesUrl) {
		MshiftUtility.log("ratesUrl", ratesUrl);
		HashMap<String, Object> rootMap = null;

		try {
			String tag = "<RATES>";
			Document doc = getDoc(ratesUrl, tag);

			// create the root item
			rootMap = new HashMap<String, Object>();

			NodeList pageList = doc.getElementsByTagName("PAGE");

			int listLength = pageList.getLength();
			for (int i = 0; i < listLength; i++) {
				Element pageNode = (Element) pageList.item(i);

				String type = pageNode.getAttribute("type");
				String id = pageNode.getAttribute("id");
				
				// check the type of the page.
				if (type.equalsIgnoreCase("list")) {
					// for menu....
					NodeList itemList = pageNode.getElementsByTagName("ITEM");

					int nodeCount = itemList.getLength();
					
					ArrayList<ArrayList<String>> mainList = new ArrayList<ArrayList<String>>();
					// create arraylist that will hold the child
					// arraylists....
					ArrayList<String> list1 = new ArrayList<String>();
					ArrayList<String> list2 = new ArrayList<String>();

					for (int j = 0; j < nodeCount; j++) {
						Element menuElement = (Element) itemList.item(j);
						String label = getNodeValueByElementName(menuElement,
								"LABEL");
						String nextID = getNodeValueByElementName(menuElement,
								"ID");

						// Labels and IDs are added in step, so position j in both lists refers to
						// the same menu item, for example list1.get(0) opens page list2.get(0).
						list1.add(label);
						list2.add(nextID);
					}

					mainList.add(list1);
					mainList.add(list2);

					rootMap.put(id, mainList);
				} else if (type.equalsIgnoreCase("detail")) {
					// for rates

					String title = getNodeValueByElementName(pageNode, "NAME");
					String effectiveDateTitle = getNodeValueByElementName(pageNode, "EFFECTIVEDATE");

					RatesData ratesData = new RatesData(title);
					ratesData.setEffectiveDate(effectiveDateTitle);

					// get detail group
					NodeList detailGroup = pageNode.getElementsByTagName("DETAILGROUP");
					
					int klength = detailGroup.getLength();
					
					for (int k = 0; k < klength; k++) {
						Element detailGroupElement = (Element) detailGroup.item(k);

						String dgName = getNodeValueByElementName(
								detailGroupElement, "DETAILGROUPNAME");
						DetailGroup dg = new DetailGroup(dgName);
						ratesData.addDetailGroup(dg);
						// get the details node list.
						NodeList details = detailGroupElement
								.getElementsByTagName("DETAILS");

						int lLength = details.getLength();
						
						for (int l = 0; l < lLength; l++) {
							Element detailsElement = (Element) details
									.item(l);

							String detailsTitle = getNodeValueByElementName(
									detailsElement, "TITLE");
							
							// created an object
							Details detailsObj = new Details(detailsTitle);
							dg.addDetails(detailsObj);

							NodeList detailList = detailsElement
									.getElementsByTagName("DETAIL");

							int mLength = detailList.getLength();
							for (int m = 0; m < mLength; m++) {
								Element child = (Element) detailList
										.item(m);

								String labelText = getNodeValueByElementName(
										child, "LABEL");
								String valueText = getNodeValueByElementName(
										child, "VALUE");
								
								detailsObj.addValues(labelText,
										valueText);
							}
						}
					}

					NodeList disc = pageNode
							.getElementsByTagName("DISCLAIMER");

					int disclength = disc.getLength();
					for (int di = 0; di < disclength; di++) {
						Element discElement = (Element) disc.item(di);

						// A malformed disclaimer is skipped with its own catch, so one bad entry
						// does not discard the whole rates map.
						try {
							String disclaimer = discElement.getFirstChild()
									.getNodeValue();
							// Because getDoc doubled the ampersands, escaped markup such as
							// "&lt;b&gt;" leaves the parser still as entity text. The first pass
							// turns it into real tags, and the second renders those tags down to
							// plain text.
							disclaimer = Html.fromHtml(disclaimer).toString();
							ratesData.addDisclaimers(Html.fromHtml(disclaimer).toString());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					
					rootMap.put(id, ratesData);
					
				} else {
					MshiftUtility.log("RatesParse",
							"Invalid type: " + type);
				}
				
				
			}


		} catch (Exception e) {
			e.printStackTrace();
			rootMap = null;
		}

		return rootMap;

	}

	/**
	 * Parses an already fetched remote-deposit account response into a map holding STATUS, MESSAGE
	 * and ACCOUNTS, plus session and member fields on success. Returns null if the start tag or
	 * "</BODY>" is missing or the XML fails to parse.
	 */
	public static HashMap<String, Object> parseRDCResponse(String result, Context c) {
		try {
			String xmlString;
			// sort the string
			xmlString = result.replaceAll("&", "&amp;").replaceAll("'",
					"&#39;");
			MshiftUtility.log("xmlText", xmlString);
			// get the begin and end index of the tag
			int xmlBegin = xmlString.indexOf("<RemoteDepositAccountResp>");
			int xmlEnd = xmlString.indexOf("</BODY>");

			// replace result with new formatted string only get the xml part
			// from
			// the unwanted response
			xmlString = xmlString.substring(xmlBegin, xmlEnd);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(
					xmlString)));

			doc.getDocumentElement().normalize();


			// create return value
			HashMap<String, Object> returnValues = new HashMap<String, Object>();
			ArrayList<RDCAccount> accts = new ArrayList<RDCAccount>();
			// The account list is put into the map before parsing, so a non-success response still
			// returns an empty list under accountsKey.
			returnValues.put(accountsKey, accts);
			
			// get the status of response
			String status = getNodeValue(doc.getElementsByTagName(statusKey)
					.item(0));
			returnValues.put(statusKey, status);
			
			// get the message of the response
			String message = getNodeValue(doc.getElementsByTagName(messageKey)
					.item(0));
			returnValues.put(messageKey, message);

			// A missing STATUS element yields "" from getNodeValue, which takes the non-success
			// branch rather than throwing.
			if (status.equalsIgnoreCase("SUCCESS")) {
				String sessionId = getNodeValueByElementName(doc, sessionIdKey);
				String memName = getNodeValueByElementName(doc, memberNameKey);
				String memNo = getNodeValueByElementName(doc, memberNumberKey);

				returnValues.put(sessionIdKey, sessionId);
				returnValues.put(memberNameKey, memName);
				returnValues.put(memberNumberKey, memNo);

				NodeList acctList = doc.getElementsByTagName("ACCOUNT");

				int accLength = acctList.getLength();
				// One RDCAccount is built per ACCOUNT element, and any missing sub-element stores
				// "".
				for (int i = 0; i < accLength; i++) {
					// create account
					RDCAccount account = new RDCAccount();
					Element acctElement = (Element) acctList.item(i);

					String acctName = getNodeValueByElementName(acctElement, "ACCOUNTNAME");
					account.setAccountName(acctName);
					
					String acctNumber = getNodeValueByElementName(acctElement, "ACCOUNTNUMBER");
					account.setAccountNumber(acctNumber);
					
					String acctType = getNodeValueByElementName(acctElement, "ACCOUNTTYPE");
					account.setAccountType(acctType);
					
					String acctAmt = getNodeValueByElementName(acctElement, "BALANCE");
					account.setBalance(acctAmt);
					
					accts.add(account);
				}

			}
			return returnValues;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}

	/**
	 * Parses a remote-deposit submission response into a map with lower-camel keys "title",
	 * "status", "message" and "confirmationMsg". Missing elements map to "", and parse or cutting
	 * failures return null.
	 */
	public static HashMap<String, String> parseRDCResult(String result) {
		try {
			String xmlString;
			// sort the string
			xmlString = result.replaceAll("&", "&amp;").replaceAll("'",
					"&#39;");
			MshiftUtility.log("xmlText", xmlString);
			// get the begin and end index of the tag
			int xmlBegin = xmlString.indexOf("<RemoteDepositSubmissionResp>");
			int xmlEnd = xmlString.indexOf("</BODY>");

			// replace result with new formatted string only get the xml part
			// from
			// the unwanted response
			xmlString = xmlString.substring(xmlBegin, xmlEnd);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(
					xmlString)));

			doc.getDocumentElement().normalize();

			HashMap<String, String> resultDict = new HashMap<String, String>();
			String title = getNodeValueByElementName(doc, "Title");
			String status = getNodeValueByElementName(doc, "Status");
			String message = getNodeValueByElementName(doc, "Message");
			String confirmMsg = getNodeValueByElementName(doc, "ConfirmationMsg");
		
			resultDict.put("title", title);
			resultDict.put("status", status);
			resultDict.put("message", message);
			resultDict.put("confirmationMsg", confirmMsg);
			return resultDict;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * Returns the text of the node's first child, or "" when the node is null or has no child,
	 * because the resulting exception is swallowed.
	 */
	private static String getNodeValue(Node node) {
		
		String value = "";
		try {
			value = node.getFirstChild().getNodeValue();
		} catch(Exception e) {
		}
		return value;
	}
	
	/**
	 * Returns the first child text of the first descendant with this tag, at any depth, or "" if
	 * there is none. Callers rely on "" rather than null for their checks.
	 */
	private static String getNodeValueByElementName(Element element, String elementName)
	{
		String value = "";
		try {
			value = element.getElementsByTagName(elementName).item(0)
					.getFirstChild().getNodeValue();
			
		} catch(Exception e) {
		}
		
		return value;
	}
	
	/**
	 * Same lookup as the Element overload but searching the whole document, used where the
	 * element's position in the tree does not matter.
	 */
	private static String getNodeValueByElementName(Document document, String elementName)
	{
		String value = "";
		try {
			value = document.getElementsByTagName(elementName).item(0)
					.getFirstChild().getNodeValue();
			
		} catch(Exception e) {
		}
		
		return value;
	}
	
}
