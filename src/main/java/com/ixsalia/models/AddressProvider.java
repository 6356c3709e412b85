/*
 * Loads a country → province → city → district tree from the bundled asset area.json once per
 * process and serves it through a lazily created singleton. The constructor opens the asset, wraps
 * it in an Okio buffered source and a Moshi JsonReader, and passes that reader to JsonUtil to read
 * a Country. Each level's nested JSON adapter reads short keys into locals and reads its child
 * list through JsonUtil with a parameterized List type. After reading, it builds the object and
 * puts the children into a LinkedHashMap keyed by name, so iteration follows the order of the
 * file. Each toJson method throws IllegalAccessException.
 */
package com.ixsalia.models;

import android.content.Context;
import android.util.Log;

import com.ixsalia.util.common.JsonUtil;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;
import com.squareup.moshi.Types;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

public class AddressProvider{
    /**
     * Shared by all callers; it is set by the first getInstance call and never reset afterwards.
     */
    static AddressProvider instance;
    /**
     * Root of the parsed tree; it stays null if the asset cannot be opened or cannot be read as
     * JSON.
     */
    Country country;
    Context context;
    private AddressProvider(Context context){
        this.context = context;
        loadAreas();
    }

    /**
     * Only the first call's context is used, and it is reduced to the application context before
     * it is stored; later calls return the same instance whatever context they pass.
     */
    public static AddressProvider getInstance(Context context){
        if ( instance == null ){
            instance = new AddressProvider(context.getApplicationContext());
        }
        return instance;
    }

    @DebugLog
    private boolean loadAreas(){
        InputStream inputStream=null;
        try {
            inputStream = context.getAssets().open("area.json");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if ( inputStream == null ){
            return false;
        }else{
            BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
            JsonReader reader = JsonReader.of(bufferedSource);
            try {
                // The whole tree is parsed here, inside the constructor, so the first getInstance
                // call blocks until area.json has been read.
                country = JsonUtil.fromJson(reader, Country.class);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Holds a coordinate parsed from text in the form "latitude,longitude", with latitude first.
     */
    public static class Location{
        double longitude, latitude;
        /**
         * Null or empty input throws IllegalArgumentException. Otherwise the first comma-separated
         * part becomes the latitude and the second the longitude: "39.9,116.4" gives latitude 39.9
         * and longitude 116.4.
         */
        public Location(String loc){
            if ( loc == null || "".equals(loc) ){
                throw new IllegalArgumentException();
            }
            String[] locs = loc.split(",");
            latitude   = Double.parseDouble(locs[0]);
            longitude  = Double.parseDouble(locs[1]);
        }

        @Override
        public String toString() {
            // Prints latitude before longitude, in the same order as the input, so the example
            // above prints {39.9,116.4}.
            return "{" +
                    latitude +
                    "," + longitude +
                    '}';
        }
    }

    /**
     * see {@link com.ixsalia.models.AddressProvider.City.CityJsonAdapter}的document
     */
    public static class District {
        String name, displayName;
        Location location;

        public District(String name, String displayName, Location loc) {
            this.name = name;
            this.displayName = displayName;
            this.location = loc;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return displayName + ": " + location;
        }

        void attachCity(City city) {
        }

        /**
         * 自定义json reader，不使用反射
         */
        public static class DistrictJsonAdapter  {
            @FromJson
            public District fromJson(JsonReader reader) throws IOException {
                reader.beginObject();
                String name1 = null, displayName1 = null, loc = null;
                Location location = null;
                while( reader.hasNext() ) {
                    String name = reader.nextName();
                    switch (name) {
                        case "n":
                            name1 = reader.nextString();
                            break;
                        case "s":
                            displayName1 = reader.nextString();
                            break;
                        case "p":
                            loc = reader.nextString();
                            location = new Location(loc);
                            break;
                    }
                }
                reader.endObject();
                // Without an s key the display name falls back to the name. Without a p key the
                // location stays null.
                if ( displayName1 == null ){
                    displayName1 = name1;
                }
                return new District(name1, displayName1, location);
            }

            @ToJson
            public void toJson(JsonWriter writer, District value) throws IllegalAccessException {
                throw new IllegalAccessException("not implemented");
            }
        }
    }
    /**
     * see {@link com.ixsalia.models.AddressProvider.Province.ProvinceJsonAdapter}的document
     */
    public static class City {
        /**
         * Keyed by district name. A repeated name replaces the earlier district but keeps that
         * district's first position in iteration order.
         */
        LinkedHashMap<String, District> districts = new LinkedHashMap<>();
        String name, displayName;
        Location location;

        public City(String name, String displayName, Location location) {
            this.name = name;
            this.displayName = displayName;
            this.location = location;
        }

        public LinkedHashMap<String, District> getDistricts() {
            return districts;
        }

        public String getName() {
            return name;
        }

        public Location getLocation() {
            return location;
        }

        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String toString() {
            return displayName + ": " + location + " " + districts.toString();
        }

        void addDistrict(District district) {
            districts.put(district.getName(), district);
        }

        void attachProvince(Province province) {
        }

        /**
         * 自定义json reader，不使用反射
         */
        public static class CityJsonAdapter {
            @FromJson
            City fromJson(JsonReader reader) throws IOException {
                List<District> districts = new ArrayList<>();
                reader.beginObject();
                String name1 = null, displayName1 = null, loc = null;
                Location location = null;
                while( reader.hasNext() ) {
                    String name = reader.nextName();
                    switch (name){
                        case "n":
                            name1 = reader.nextString();
                            break;
                        case "s":
                            displayName1 = reader.nextString();
                            break;
                        case "p":
                            loc = reader.nextString();
                            location = new Location(loc);
                            break;
                        case "l":
                            final Type t = Types.newParameterizedType(List.class, District.class);
                            districts = JsonUtil.fromJson(reader, t);
                            break;
                    }
                }
                reader.endObject();
                if ( displayName1 == null ){
                    displayName1 = name1;
                }
                City city = new City(name1, displayName1, location);
                // Districts are added in file order, so getDistricts iterates them as they are
                // listed.
                if ( districts.size() > 0 ){
                    for (District district : districts) {
                        city.addDistrict(district);
                        district.attachCity(city);
                    }
                    return city;
                }else{
                    // A city with no districts gets one synthetic district that carries the city's
                    // own name, display name and location. This way a city read here never ends up
                    // with an empty district map.
                    Log.w("tag", String.format("%s has no district", city.getName()));
                    District d = new District(city.getName(), city.getDisplayName(), city.getLocation());
                    city.addDistrict(d);
                    d.attachCity(city);
                    return city;
                }
            }

            @ToJson
            void toJson(JsonWriter writer, City value) throws IllegalAccessException {
                throw new IllegalAccessException("not implemented");
            }
        }
    }

    public static class Province {
        /**
         * Keyed by city name and iterated in file order; a repeated name overwrites the earlier
         * city.
         */
        LinkedHashMap<String, City> cities = new LinkedHashMap<>();
        String name, displayName;
        /**
         * Set by the province reader to the first city in the file's list.
         */
        City defaultCity;

        public Province(String name, String display) {
            this.name = name;
            displayName = display;
        }

        void addCity(City city) {
            cities.put(city.getName(), city);
        }

        void setDefaultCity( City city ){
            defaultCity = city;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return displayName + ": " + cities.toString();
        }

        public City getDefaultCity() {
            return defaultCity;
        }

        void attachCountry(Country defaultCountry) {
        }

        public LinkedHashMap<String, City> getCities() {
            return cities;
        }

        /**
         * 自定义json reader，不使用反射
         */
        public static class ProvinceJsonAdapter {
            @FromJson
            Province fromJson(JsonReader reader) throws IOException {
                reader.beginObject();
                String name1 = null, displayName = null;
                List<City> cities = null;
                while( reader.hasNext() ) {
                    String name = reader.nextName();
                    switch (name){
                        case "n":
                            name1 = reader.nextString();
                            break;
                        case "s":
                            displayName = reader.nextString();
                            break;
                        case "l":
                            final Type t = Types.newParameterizedType(List.class, City.class);
                            cities = JsonUtil.fromJson(reader, t);
                            break;
                    }
                }
                reader.endObject();
                if ( displayName == null ){
                    displayName = name1;
                }
                Province province = new Province(name1, displayName);
                for (City city : cities) {
                    province.addCity(city);
                    city.attachProvince(province);
                }
                // The first listed city becomes the default: for l = [A, B], getDefaultCity
                // returns A.
                province.setDefaultCity(cities.get(0));
                return province;
            }

            @ToJson
            void toJson(JsonWriter writer, Province value) throws IllegalAccessException {
                throw new IllegalAccessException("not implemented");
            }
        }
    }

    public static class Country{
        /**
         * Keyed by province name in file order; addProvince ignores null entries.
         */
        LinkedHashMap<String, Province> provinces = new LinkedHashMap<>();
        String name;

        public Country(String name) {
            this.name = name;
        }

        void addProvince( Province province ){
            if ( province == null ) return;
            provinces.put(province.getName(), province);
        }

        void attachDefaultProvince( Province province ){
        }

        public LinkedHashMap<String, Province> getProvinces() {
            return provinces;
        }

        /**
         * 自定义json reader，不使用反射
         */
        public static class CountryJsonAdapter {
            @FromJson
            Country fromJson(JsonReader reader) throws IOException {
                reader.beginObject();
                String name1 = null;
                List<Province> provinces = null;
                while( reader.hasNext() ) {
                    String name = reader.nextName();
                    switch (name){
                        case "n":
                            name1 = reader.nextString();
                            break;
                        case "l":
                            final Type t = Types.newParameterizedType(List.class, Province.class);
                            provinces = JsonUtil.fromJson(reader, t);
                            break;
                    }
                }
                reader.endObject();
                Country country = new Country(name1);
                for (Province province : provinces) {
                    country.addProvince(province);
                    province.attachCountry(country);
                }
                country.attachDefaultProvince(provinces.get(0));
                return country;

            }

            @ToJson
            void toJson(JsonWriter writer, Country value) throws IllegalAccessException {
                throw new IllegalAccessException("not implemented");
            }
        }

        @Override
        public String toString() {
            // Recurses through the toString of each level, producing nested "name: {key=value}"
            // text down to the district coordinates.
            return name + ": " + provinces.toString();
        }
    }
}
