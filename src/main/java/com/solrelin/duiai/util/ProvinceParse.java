/*
 * Turns a JSON region table into a tree of provinces, their cities and each city's areas. It also
 * records where the caller's selected province, city and area codes sit in those lists. build
 * stores the selected codes and runs parse once. Provinces come from the "p" object, each
 * province's cities from key "c_" plus its code, and each city's areas from "a_" plus the city
 * code; every object maps code keys to display names. The checked indices and names are filled in
 * while the lists are built, so the getters only mean something after build returns.
 */
package com.solrelin.duiai.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvinceParse {
	
	private List<Province> provinces;
	private JSONObject cityjo;
	/**
	 * Selected codes from the caller; each is compared as a string with every JSON key, so 11
	 * matches the key "11".
	 */
	private int selectedProvince;
	private int selectedCity;
	private int selectedArea;
	/**
	 * List positions of the matched entries. They stay 0, and the names below stay empty, when no
	 * key matches.
	 */
	private int province_checked;
	private int city_checked;
	private int area_checked;
	private String province_name = "";
	private String city_name = "";
	private String area_name = "";
	
	private ProvinceParse(){
	}
	
	public static ProvinceParse build(JSONObject cityjo, int province, int city, int area, boolean nolimit) throws JSONException, IOException{
		ProvinceParse provinceparse = new ProvinceParse();
		provinceparse.cityjo = cityjo;
		provinceparse.selectedProvince = province;
		provinceparse.selectedCity = city;
		provinceparse.selectedArea = area;
		provinceparse.parse(nolimit);
		
		return provinceparse;
	}
	
	private void parse(boolean nolimit) throws JSONException, IOException{
    	
		this.parseProvince(nolimit);
    	
    	// Cities and areas are parsed province by province, so a later match of selectedCity or
    	// selectedArea in another province overwrites the earlier checked index and name.
    	for(Province province: provinces){
    		List<City> cities = this.parseCity("c_" + province.getCode(), nolimit);
    		
    		for(City city: cities){
    			List<Area> areas = this.parseArea("a_" + city.getCode());
        		
        		city.setAreas(areas);
        	}
        	
        	province.setCities(cities);
    	}
    }
    
    //解析省份
    private void parseProvince(boolean nolimit) throws IOException, JSONException {
        JSONObject pjo = cityjo.getJSONObject("p");
        provinces = new ArrayList<Province>();
        int num = -1;
        
        Iterator<String> iterator = pjo.keys(); 
        while (iterator.hasNext()) { 
            String key = iterator.next(); 
            num++;
            if(key.equals(selectedProvince+"")){
            	province_checked = num;
            	province_name = pjo.getString(key);
            }
            Province province = new Province(pjo.getString(key), key);
            provinces.add(province);
        }
    }
    
    //解析城市
    private List<City> parseCity(String p_code, boolean nolimit) throws IOException, JSONException {
    	List<City> cities = new ArrayList<City>();
    	// With nolimit a "不限" entry with an empty code goes first; its areas are then looked up
    	// under "a_" alone.
    	if(nolimit){
    		City ccc = new City("不限", p_code, "");
    		cities.add(ccc);
    	}
    	// Only a province with an empty code, giving "c_", skips the lookup; for any other code a
    	// missing key makes getJSONObject throw JSONException.
    	if(!p_code.equals("c_")){
	        JSONObject cjo = cityjo.getJSONObject(p_code);
	        int num = -1;
	        // Starting at 0 instead of -1 counts the placeholder, e.g. the first real city gets
	        // index 1 when nolimit is set.
	        if(nolimit){
	        	num = 0;
	        }
	        
	        Iterator<String> iterator = cjo.keys(); 
	        while (iterator.hasNext()) {
	            String key = iterator.next(); 
	            num++;
	            if(key.equals(selectedCity+"")){
	            	city_checked = num;
	            	city_name = cjo.getString(key);
	            }
	            City city = new City(cjo.getString(key), p_code, key);
	            cities.add(city);
	        }
    	}
        
        return cities;
    }
    
    //解析地区
    private List<Area> parseArea(String c_code) throws IOException, JSONException {
    	List<Area> areas = new ArrayList<Area>();
    	// isNull is true for a missing key as well as a JSON null. In that case null is returned
    	// instead of an empty list, so a City's areas may be null.
    	if(!cityjo.isNull(c_code)){
	        JSONObject ajo = cityjo.getJSONObject(c_code);
	        int num = -1;
	        Iterator<String> iterator = ajo.keys(); 
	        while (iterator.hasNext()) {
	            String key = iterator.next(); 
	            num++;
	            if(key.equals(selectedArea+"")){
	            	area_checked = num;
	            	area_name = ajo.getString(key);
	            }
	            Area area = new Area(ajo.getString(key), c_code, key);
	            areas.add(area);
	        }
    	}else{
    		areas = null;
    	}
        
        return areas;
    }
    
    public List<Province> getProvinces(){
    	return provinces;
    }

	public int getProvince_checked() {
		return province_checked;
	}

	public int getCity_checked() {
		return city_checked;
	}

	public String getProvince_name() {
		return province_name;
	}

	public String getCity_name() {
		return city_name;
	}

	public int getArea_checked() {
		return area_checked;
	}

	public String getArea_name() {
		return area_name;
	}

}
