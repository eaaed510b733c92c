package com.nd.commplatform.widget;

import android.content.Context;

import com.nd.commplatform.request.AppResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Area codes and names of the area picker, read once from the raw resource city.csv. Each line is
 * "code,name"; a province code ends with "0000", and its cities share the code's first two digits.
 */
public class AreaCsv {

	private static final String PROVINCE_SUFFIX = "0000";
	private static final int PREFIX_LENGTH = 2;

	private static AreaCsv instance;

	private final List<String> codes = new ArrayList<String>();
	private final List<String> names = new ArrayList<String>();

	private AreaCsv(Context context) {
		load(context);
	}

	public static synchronized AreaCsv getInstance(Context context) {
		if (instance == null) {
			instance = new AreaCsv(context);
		}
		return instance;
	}

	private void load(Context context) {
		InputStream in = context.getResources().openRawResource(AppResources.RawResources.city);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int comma = line.indexOf(',');
				if (comma <= 0) {
					continue;
				}
				codes.add(line.substring(0, comma).trim());
				names.add(line.substring(comma + 1).trim());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Province names in file order; the list is a new copy the caller may extend.
	 */
	public List<String> getProvinces() {
		List<String> provinces = new ArrayList<String>();
		for (int i = 0; i < codes.size(); i++) {
			if (codes.get(i).endsWith(PROVINCE_SUFFIX)) {
				provinces.add(names.get(i));
			}
		}
		return provinces;
	}

	/**
	 * City names of the named province in file order, as a new list; empty for an unknown
	 * province.
	 */
	public List<String> getCities(String provinceName) {
		List<String> cities = new ArrayList<String>();
		String provinceCode = getCode(provinceName);
		if (provinceCode == null || provinceCode.length() < PREFIX_LENGTH) {
			return cities;
		}
		String prefix = provinceCode.substring(0, PREFIX_LENGTH);
		for (int i = 0; i < codes.size(); i++) {
			String code = codes.get(i);
			if (code.startsWith(prefix) && !code.endsWith(PROVINCE_SUFFIX)) {
				cities.add(names.get(i));
			}
		}
		return cities;
	}

	/**
	 * "" for a null or unknown code, so names can be shown side by side.
	 */
	public String getName(String code) {
		int index = codes.indexOf(code);
		return index < 0 ? "" : names.get(index);
	}

	/**
	 * The code of the first area with this name, or null.
	 */
	public String getCode(String name) {
		int index = names.indexOf(name);
		return index < 0 ? null : codes.get(index);
	}
}
