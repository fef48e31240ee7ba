/*
 * Feeds product-type XML to ProductTypesParser and checks the ProductType objects it builds.
 * parse() passes a string as UTF-8 bytes and requires an empty return value before the tests read
 * productTypes. The main feed packs in edge cases: a nested productType to be skipped, two prices,
 * two resources, a size with an inner name, decimal print sizes and a restricted print area.
 */
package com.garralio.trollphoto;

import static org.junit.Assert.*;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductTypesParserTest {
    /**
     * Only the top-level productType, id 6, is counted; the one inside other isn't listed.
     */
    static final String FEED = "<productTypes><other><productType id=\"1\"/></other>"
            + "<productType id=\"6\"><name>T-Shirt</name><shortDescription>Cotton</shortDescription>"
            + "<price><vatExcluded>10.00</vatExcluded><vatIncluded>9.90</vatIncluded></price>"
            + "<resources><resource type=\"preview\" xlink:href=\"http://x/preview.png\"/>"
            + "<resource type=\"list\" xlink:href=\"http://x/list.png\"/></resources>"
            + "<views><view id=\"1\"><name>front</name></view><view id=\"2\"><name>back</name></view></views>"
            + "<sizes><size id=\"2\"><measures><measure><name>A</name></measure></measures><name>S</name></size>"
            + "<size id=\"3\"><name>M</name></size></sizes>"
            + "<appearances><appearance id=\"1\"><name>white</name></appearance></appearances>"
            + "<printAreas><printArea id=\"4\"><defaultView id=\"1\"/>"
            + "<boundary><size><width>250.7</width><height>300.2</height></size></boundary></printArea>"
            + "<printArea id=\"5\"><defaultView id=\"2\"/><restrictions><excludedPrintType id=\"17\"/></restrictions>"
            + "<boundary><size><width>100</width><height>120</height></size></boundary></printArea>"
            + "</printAreas></productType></productTypes>";

    private static ProductTypesParser parse(String xml) throws Exception {
        ProductTypesParser p = new ProductTypesParser();
        // Every input here must give an empty return. The throwing case fails before it gets this
        // far.
        assertTrue(p.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).isEmpty());
        return p;
    }

    @Test
    public void parsesAFeedIntoProductTypes() throws Exception {
        ProductTypesParser p = parse(FEED);
        assertEquals(1, p.productTypes.size());
        ProductTypesParser.ProductType t = p.productTypes.get(0);
        assertEquals(6, t.id);
        assertEquals("T-Shirt", t.name);
        assertEquals("Cotton", t.description);
        // The preview resource is taken, not the list one.
        assertEquals("http://x/preview.png", t.imgUrl);
        // The price comes from vatIncluded, 9.90 as 990, plus PRICE_HIKE. vatExcluded 10.00 plays
        // no part.
        assertEquals(990 + ProductTypesParser.PRICE_HIKE, t.price);
        Map<Integer, String> views = new HashMap<Integer, String>();
        views.put(1, "front");
        // Only view 1 is kept although view 2 is listed too; view 2's print area 5 is the one with
        // an excluded print type.
        assertEquals(views, t.views);
        // The measure's inner name A doesn't replace the size's own name S.
        assertEquals("S", t.sizes.get(2));
        assertEquals("M", t.sizes.get(3));
        assertEquals(2, t.sizes.size());
        assertEquals("white", t.colors.get(1));
        // Decimal boundaries are cut to whole numbers, so 250.7 by 300.2 becomes 250 by 300.
        assertEquals(new Pair<Integer, Integer>(250, 300), t.printSizes.get(4));
        assertEquals(new Pair<Integer, Integer>(100, 120), t.printSizes.get(5));
        // Each view maps to the print area that names it as its default view.
        assertEquals(Integer.valueOf(4), t.viewIdtoPrintSizeId.get(1));
        assertEquals(Integer.valueOf(5), t.viewIdtoPrintSizeId.get(2));
    }

    @Test
    public void aSingleProductTypeRootIsOneProductType() throws Exception {
        // A lone productType root is accepted, and with no price element the price is PRICE_HIKE
        // alone.
        ProductTypesParser p = parse("<productType id=\"7\"><name>Mug</name></productType>");
        assertEquals(1, p.productTypes.size());
        assertEquals("Mug", p.productTypes.get(0).name);
        assertEquals(ProductTypesParser.PRICE_HIKE, p.productTypes.get(0).price);
    }

    @Test(expected = NumberFormatException.class)
    public void aMissingIdThrows() throws Exception {
        // Without an id attribute, reading the number fails with NumberFormatException.
        parse("<productTypes><productType><name>Mug</name></productType></productTypes>");
    }
}
