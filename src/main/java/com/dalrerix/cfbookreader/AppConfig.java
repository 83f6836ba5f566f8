/*
 * Holds the server address and API endpoints as static strings. host comes from the
 * "cfbookreader.host" system property, with a default. Every URL is built from host once, when the
 * class loads.
 */
package com.dalrerix.cfbookreader;

public class AppConfig {	public static String host=System.getProperty("cfbookreader.host", "http://reader.example");

	/**
	 * Assigning host later does not update baseUrl or the API URLs built from it.
	 */
	public static String baseUrl = host+"/"; 

	/* server api urls */ 
	public static String bookListUrl= baseUrl + "api/v1/book/?format=json"; 
	public static String userUrl= baseUrl + "api/v1/user/"; 
	public static String countryUrl= baseUrl + "api/v1/country/?format=json"; 
	public static String createdStatus="created"; 
	public static String resultJsonKey="result_json"; 	
}
