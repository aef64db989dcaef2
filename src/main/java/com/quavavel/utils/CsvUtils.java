package com.quavavel.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CsvUtils {

    /**
     * Rows of a UTF-8, comma-separated raw resource, blank lines skipped. Each row is a fixed-size
     * list, so reading past its end throws ArrayIndexOutOfBoundsException.
     */
    public static List<List<String>> readCSVFile(Context context, int resId) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(resId), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                rows.add(Arrays.asList(line.split(",")));
            }
        } finally {
            reader.close();
        }
        return rows;
    }
}
