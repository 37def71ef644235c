package com.qualetor.qualetor;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A pack of PNG images in one asset: a plain zip whose entries are the images by name
 * (IMG.bin, cards.bin).
 */
public class PackIMG
{
    private final AssetManager assets;
    private final String file;

    // the pack's entries, name to PNG bytes; null when the pack is read anew at each getImages
    private HashMap<String, byte[]> files;

    /**
     * keep_in_memory true reads the whole pack once and keeps its PNG bytes (IMG.bin: PicMan asks
     * for images each time a person or thing is made); false reads the asset anew at each
     * getImages call, keeping only the images asked for (cards.bin is asked rarely).
     */
    public PackIMG(AssetManager _assets, String _file, boolean keep_in_memory)
    {
        assets = _assets;
        file = _file;
        if(keep_in_memory) files = readPack(null);
    }

    /**
     * The bitmaps in the names' order; null for a null name or one not in the pack. Each call
     * decodes new bitmaps that the caller owns. mutable true gives bitmaps that can be drawn on,
     * false immutable ones.
     */
    public Bitmap[] getImages(String[] names, boolean mutable)
    {
        HashMap<String, byte[]> pack = files != null ? files : readPack(names);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inMutable = mutable;

        Bitmap[] bmps = new Bitmap[names.length];
        for(int i = 0; i < names.length; i++)
        {
            if(names[i] == null) continue;
            byte[] data = pack.get(names[i]);
            if(data != null) bmps[i] = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        }
        return bmps;
    }

    // Reads the zip's entries into a map; with names given, only those entries.
    private HashMap<String, byte[]> readPack(String[] names)
    {
        HashSet<String> wanted = null;
        if(names != null)
        {
            wanted = new HashSet<String>();
            for(String n : names) if(n != null) wanted.add(n);
        }

        HashMap<String, byte[]> map = new HashMap<String, byte[]>();
        byte[] buf = new byte[16384];
        try
        {
            ZipInputStream zis = new ZipInputStream(assets.open(file));
            ZipEntry e;
            while((e = zis.getNextEntry()) != null)
            {
                if(wanted != null && !wanted.contains(e.getName())) continue;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int n;
                while((n = zis.read(buf)) > 0) out.write(buf, 0, n);
                map.put(e.getName(), out.toByteArray());
            }
            zis.close();
        }
        catch(IOException ex)
        {
            // the packs are part of the app, so a missing or broken one is a build fault
            throw new RuntimeException("cannot read " + file, ex);
        }
        return map;
    }
}
