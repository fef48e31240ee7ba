/*
 * Reads an XML catalogue of product types with an Android pull parser and builds ProductType
 * objects. The results are collected in the productTypes field, not in the lists the methods
 * return. parse opens the stream and dispatches on the root tag, readFeed walks each productType
 * element, and readProductType hands each known child to a reader that consumes up to that child's
 * end tag. skip discards any other element. readPrintAreas edits the views map already read for
 * the same type and fills a view-to-print-area map kept on it. Prices are stored in hundredths
 * with PRICE_HIKE added.
 */
package com.garralio.trollphoto;

import android.graphics.Bitmap;
import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductTypesParser {

	/**
	 * Added to every parsed price after it is scaled to hundredths, so 500 raises a 12.99 price
	 * from 1299 to 1799. It is static and not final, so a change affects every type parsed
	 * afterwards.
	 */
	public static int PRICE_HIKE = 500;

	// We don't use namespaces
	private static final String ns = null;

	/**
	 * One catalogue entry. Every map is keyed by ids taken from the XML attributes.
	 */
	public static class ProductType {
		public int id;
		public String name;
		public String imgUrl;
		/**
		 * Hundredths of the VAT-included price, with PRICE_HIKE already added.
		 */
		public int price;
		/**
		 * The parser never fills this, so it stays null here.
		 */
		public Bitmap bmp = null;
		public String description;
		/**
		 * Maps view id to view name. A view can be removed while print areas are read.
		 */
		public Map<Integer,String> views;
		public Map<Integer,String> colors;
		public Map< Integer,String > sizes;
		/**
		 * Maps print area id to (width, height), each floored to an int.
		 */
		public Map< Integer, Pair<Integer,Integer> > printSizes;
		/**
		 * Maps default view id to the id of the print area that names it. A later area with the
		 * same view replaces the earlier one.
		 */
		public Map<Integer,Integer> viewIdtoPrintSizeId;
		
		ProductType(
				int _id, String _name, String _url, int _price, String desc,
				Map<Integer,String> _views, Map<Integer,String> _colors,
				Map<Integer,String> _sizes, Map<Integer,Pair<Integer,Integer>> _printSizes,
				Map<Integer,Integer> _viewIdtoPrintSizeId ) {
			id = _id;
			name = _name;
			imgUrl = _url;
			price = _price;
			description = desc;
			views = _views;
			colors = _colors;
			sizes = _sizes;
			printSizes = _printSizes;
			viewIdtoPrintSizeId = _viewIdtoPrintSizeId;
		}
	}
	
	/**
	 * Replaced by a fresh Vector on each parse call, so results from earlier calls are dropped.
	 */
	public Vector<ProductType> productTypes; 
	
	public List parse(InputStream in) throws XmlPullParserException,
			IOException {
		try {
			productTypes = new Vector<ProductType>();
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, prefixed names such as xlink:href arrive as plain attribute
			// names, so ns can stay null.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			InputStreamReader r = new InputStreamReader(in);
			parser.setInput(r);
			parser.nextTag();
			// A productTypes root holds many entries, and a lone productType root counts as a
			// one-entry catalogue. Any other root leaves productTypes empty.
			if ( parser.getName().equals("productTypes") )
				return readFeed(parser);
			else if ( parser.getName().equals("productType") )
				productTypes.add( readProductType(parser) );
			return new ArrayList();
		} finally {
			// Closing in finally releases the stream even when parsing throws.
			in.close();
		}
	}

	private List readFeed(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		List entries = new ArrayList();

		parser.require(XmlPullParser.START_TAG, ns, "productTypes");
		// The loop ends at productTypes' own end tag, because readProductType and skip each
		// consume their element's end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equals("productType")) {
				productTypes.add( readProductType(parser) );
			} else {
				skip(parser);
			}
		}
		return entries;
	}

	/**
	 * Consumes the current element and all its children by counting depth. For <a><b/></a>,
	 * starting at <a>, depth goes 1, 2, 1, 0 and the parser stops on </a>.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}


	private ProductType readProductType( XmlPullParser parser ) throws XmlPullParserException, IOException {
		String pname = null;
		String url = null;
		String description = null;
		
		parser.require( XmlPullParser.START_TAG, ns, "productType" );
		// Integer.valueOf throws NumberFormatException when the id attribute is absent or not a
		// number.
		int id = Integer.valueOf( parser.getAttributeValue( ns,"id" ) );
		int price = 0;
		Map<Integer, String> views = null;
		Map<Integer, Pair<Integer,Integer> > printSizes = null;
		Map<Integer, String> sizes = null;
		Map<Integer, String> colors = null;
		Map<Integer, Integer> viewIdtoPrintSizeId = new HashMap<Integer, Integer>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if ( name.equals("name") )
				pname = readName(parser);
			else if ( name.equals("resources") )
				url = readImageUrl(parser);
			else if ( name.equals("price") )
				price = Math.round(readPrice(parser)*100);
			else if ( name.equals("shortDescription") )
				description = readText(parser);
			else if ( name.equals("views") )
				views = readIdName( parser,"views","view" );
			else if ( name.equals("printAreas") )
				printSizes = readPrintAreas(parser,views,viewIdtoPrintSizeId);
			else if ( name.equals("sizes") )
				sizes = readIdName( parser,"sizes","size" );
			else if ( name.equals("appearances") )
				colors = readIdName( parser,"appearances","appearance" );
			else
				skip(parser);
		}
		return new ProductType(id,pname,url,price+PRICE_HIKE,description,views,colors,sizes,printSizes,viewIdtoPrintSizeId);
	}
	
	private String readName( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG,ns,"name");
		String title = readText(parser);
		parser.require(XmlPullParser.END_TAG,ns,"name");
		return title;
	}

	private String readImageUrl( XmlPullParser parser ) throws IOException, XmlPullParserException {
		String link="";
		parser.require(XmlPullParser.START_TAG,ns,"resources");
		// The name check lets nested end tags such as </resource> pass without ending the loop.
		while (parser.next() != XmlPullParser.END_TAG || !"resources".equals(parser.getName()) ) {
			String name = parser.getName();
			if ( parser.getEventType() == XmlPullParser.START_TAG && name.equals("resource") ) {
				for ( int i=0; i<parser.getAttributeCount(); ++i ) {
					// Only a resource whose type is preview sets the link. If several do, the last
					// one wins, and if none does, the empty string is returned.
					if ( "xlink:href".equals(parser.getAttributeName(i)) ) {
						if ( "preview".equals(parser.getAttributeValue(null, "type")) )
							link = parser.getAttributeValue(i);
					}
				}
			}
		}
		parser.require(XmlPullParser.END_TAG,ns,"resources");
		return link;
	}

	private float readPrice( XmlPullParser parser ) throws IOException, XmlPullParserException {
		float ret = 0;
		parser.require(XmlPullParser.START_TAG,ns,"price");
		// Only the vatIncluded child is used. Other children of price are stepped over tag by tag.
		while (parser.next() != XmlPullParser.END_TAG || !"price".equals(parser.getName()) ) {
			String name = parser.getName();
			if ( parser.getEventType() == XmlPullParser.START_TAG && name.equals("vatIncluded") )
				ret = Float.valueOf( readText(parser) );
		}
		parser.require(XmlPullParser.END_TAG,ns,"price");
		return ret;
	}

	/**
	 * Called with the parser on the parent's start tag. It pairs each child's id attribute with
	 * the first name element after it, so <view id="1"><name>Front</name></view> yields 1 mapped
	 * to Front.
	 */
	private Map<Integer,String> readIdName( XmlPullParser parser,String parent, String child ) throws IOException, XmlPullParserException {
		Map<Integer,String> ret = new HashMap<Integer,String>();
		int curId = 0;
		while (parser.next() != XmlPullParser.END_TAG || !parent.equals(parser.getName()) ) {
			String name = parser.getName();
			if ( parser.getEventType() == XmlPullParser.START_TAG ) {
				if ( name.equals(child) )
					curId = Integer.valueOf( parser.getAttributeValue(null,"id") );
				else {
					// measures is skipped whole, so no name inside it is recorded.
					if ( name.equals("measures") )
						skip(parser);
					else if ( name.equals("name") && curId != 0 ) {
						ret.put(curId,readText(parser));
						// Resetting curId keeps only the first name per child and ignores any name
						// that comes before a child tag.
						curId = 0;
					}
				}
			}
		}

		return ret;
	}

	private Map<Integer,Pair<Integer,Integer> > readPrintAreas( XmlPullParser parser, Map<Integer,String> views, Map<Integer,Integer> viewIdtoPrintSizeId ) throws IOException, XmlPullParserException {
		int curId = 0;
		int curViewId = 0;
		int curW = 0;
		int curH = 0;
		Map<Integer,Pair<Integer,Integer> > ret = new HashMap<Integer,Pair<Integer,Integer> >();

		while ( parser.next() != XmlPullParser.END_TAG || !"printAreas".equals(parser.getName()) ) {
			String name = parser.getName();
			// An area is stored when its end tag arrives, and only if its id, width and height are
			// all positive.
			if ( parser.getEventType() == XmlPullParser.END_TAG && "printArea".equals(parser.getName()) ) {
				if ( curId > 0 && curW > 0 && curH > 0 ) {
					ret.put(curId,new Pair<Integer,Integer>(curW,curH));
					viewIdtoPrintSizeId.put(curViewId,curId);
				}
			}
			if ( parser.getEventType() == XmlPullParser.START_TAG) {
				if ( name.equals("printArea") ) {
					curId = Integer.valueOf( parser.getAttributeValue(null,"id") );
					// Nothing is carried over from the area before.
					curW = curH = curViewId = 0;
				}
				else if ( name.equals("defaultView") )
					curViewId = Integer.valueOf( parser.getAttributeValue(null,"id") );
				else if ( name.equals("excludedPrintType") && curViewId != 0 ) {
					// Drop the default view when print type 17 is excluded for it
					if ( Integer.valueOf( parser.getAttributeValue(null,"id") ) == 17 &&
						 views.containsKey(curViewId) )
						views.remove(curViewId);
				}
				else if ( name.equals("width") && curId != 0 )
					curW = (int) Math.floor(Float.valueOf( readText(parser) ));
				else if ( name.equals("height") && curId != 0 )
					curH = (int) Math.floor(Float.valueOf( readText(parser) ));
			}
		}

		return ret;
	}

	private String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		// An empty element produces no TEXT event, so the empty string comes back with the parser
		// already on the end tag. Otherwise nextTag moves the parser to that end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

}
