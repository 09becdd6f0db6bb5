/*
 * Loads emoticon faces from an XML asset, links each face text to a drawable resource, and draws
 * each place the text occurs in a string as an inline image. loadFaces must run first: it rebuilds
 * parallel lists of names, types and drawable ids, the name-to-id map and an empty soft bitmap
 * cache. getBitmap decodes lazily and caches by name, and both getBitmaps and buildSpannable go
 * through it. getNames and getResourceIds hand out the internal lists themselves, not copies.
 */
package com.galtaza.service.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.galtaza.R;
import com.galtaza.util.SoftCache;
import com.galtaza.util.CommonUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FaceManager {
	/**
	 * Index i here matches index i in faceTypes and in faceIds.
	 */
	protected ArrayList<String> faceNames;
	protected ArrayList<Integer> faceIds;
	/** Set of each face, from its item's "type" attribute: 1 default (also when absent), 2 emoji, 3 cartoon. */
	protected ArrayList<Integer> faceTypes;
	/**
	 * Maps face text to drawable id; when two items share a text, the later id wins.
	 */
	protected Map<String, Integer> faceIndex;
	protected SoftCache<String, Bitmap> bitmapCache;

	protected Context context;
	
    public void loadFaces(Context context) throws Exception
    {
    	this.context = context;
        InputStream inputStream = null;
        this.faceNames = new ArrayList<String>();
        this.faceIds = new ArrayList<Integer>();
        this.faceTypes = new ArrayList<Integer>();
        this.faceIndex = new HashMap<String, Integer>();
        this.bitmapCache = new SoftCache<String, Bitmap>();
        
        try
        {
            inputStream = this.context.getAssets().open("face/face_50.xml");
            DocumentBuilderFactory documentBuilderFactory =
                            DocumentBuilderFactory.newInstance(); // FactoryConfigurationError
            DocumentBuilder documentBuilder =
                            documentBuilderFactory.newDocumentBuilder(); // ParserConfigurationException
            Document document = documentBuilder.parse(inputStream); // SAXException, IOException
            Element element = document.getDocumentElement();
            NodeList items = element.getElementsByTagName("item");
            // Reused for every item and cleared before it collects that item's child node values.
            StringBuilder stringBuilder = new StringBuilder();

            for (int i = 0; i < items.getLength(); ++i)
            {
                Node item = items.item(i);
                NodeList nodelist = item.getChildNodes();
                if (nodelist != null)
                { // Build string
                    stringBuilder.setLength(0);
                    for (int j = 0; j < nodelist.getLength(); ++j)
                    {
                        Node node = nodelist.item(j);
                        stringBuilder.append(node.getNodeValue());
                    }
                }
                this.faceNames.add(stringBuilder.toString());
                String type = ((Element) item).getAttribute("type");
                // getAttribute returns an empty string for a missing attribute, which maps to 1;
                // type="2" yields 2.
                this.faceTypes.add(type.length() > 0 ? Integer.parseInt(type) : 1);
            }
        }
        finally
        {
            CommonUtils.closeQuietly(inputStream);
        }

        // Map each face name to its drawable, looked up by the field name f00N / f0NN
        for (int i = 0; i < this.faceNames.size(); ++i)
        {
            // Field names are zero-padded to three digits: index 7 reads f007 and index 42 reads
            // f042. Faces from index 100 on get no drawable id and no map entry.
            if (i < 10)
            {
                Field field = R.drawable.class.getDeclaredField("f00" + i);
                // Reads the static field through reflection; the boxed value is turned back into
                // an int by parsing its text.
                int drawableId = Integer.parseInt(field.get(null).toString());
                this.faceIndex.put(this.faceNames.get(i), drawableId);
                this.faceIds.add(drawableId);
            }
            else if (i < 100)
            {
                Field field = R.drawable.class.getDeclaredField("f0" + i);
                int drawableId = Integer.parseInt(field.get(null).toString());
                this.faceIndex.put(this.faceNames.get(i), drawableId);
                this.faceIds.add(drawableId);
            }
        }
    }

    /**
     * Decodes the resource again on each call; caching happens only in getBitmap.
     */
    protected Bitmap loadBitmap(int resId)
    {
        return BitmapFactory.decodeResource(this.context.getResources(), resId);
    }

    public List<Bitmap> getBitmaps()
    {
        ArrayList<Bitmap> faces = new ArrayList<Bitmap>();
        for (String name : this.faceNames)
        {
            faces.add(this.getBitmap(name));
        }
        return faces;
    }

    public List<String> getNames()
    {
    	return this.faceNames;
    }
    
    /**
     * On a cache miss the name must be in faceIndex, since its id is looked up there before
     * decoding.
     */
    public Bitmap getBitmap(String name)
    {
        // 内存缓存中已存在,直接取出返回
        Bitmap bitmap = this.bitmapCache.get(name);

        if (bitmap == null)
        {
            bitmap = this.loadBitmap(this.faceIndex.get(name));
            this.bitmapCache.put(name, bitmap);
        }

        return bitmap;
    }    
    
    public List<Integer> getResourceIds()
    {
    	return this.faceIds;
    }

    /**
     * Each face scans the whole text on its own, so spans from different faces can overlap when
     * one face's text contains another's.
     */
    public SpannableString buildSpannable(String text)
    {
        SpannableString spannableString = new SpannableString(text);
        int offset = 0;

        for (int i = 0; i < this.faceNames.size(); ++i)
        {
            String face = this.faceNames.get(i);
            int faceLenght = face.length();
            // Reset so each face starts scanning from the beginning of the text.
            offset = 0;
            while ((offset = text.indexOf(face, offset)) != -1)
            {
                int end = offset + faceLenght;
                Bitmap bitmap = this.getBitmap(face);
                ImageSpan dynamicDrawableSpan = new ImageSpan(this.context, bitmap);
                spannableString.setSpan(dynamicDrawableSpan, offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resumes after the match so matches do not overlap: face ":)" in "a:):)" spans
                // 1–3 and 3–5.
                offset = end;
            }
        }

        return spannableString;
    }
}
