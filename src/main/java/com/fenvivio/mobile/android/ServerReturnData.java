package com.fenvivio.mobile.android;

import java.net.HttpCookie;
import java.util.List;

public class ServerReturnData{
	private List<HttpCookie> Cookies;
	private int Errors;
	private int ServerStatusCode;
	private int NumberOfCookies;
	private String ErrorMessage;
	private String ServerResponse;

	//Constructor using HTTP response status code.
	public ServerReturnData(int iStatusCode, String sResponse, List<HttpCookie> cookieList){
		ServerStatusCode = iStatusCode;
		ServerResponse = sResponse;
		Cookies = cookieList;

		if(cookieList != null){
			NumberOfCookies = cookieList.size();
		}
		else{
			NumberOfCookies = 0;
		}

		//The standard HTTP OK status code was returned, no errors to report.
		if(iStatusCode == 200){
			Errors = 0;
			ErrorMessage = "";
		}
		else if(iStatusCode == 403 || iStatusCode == 500){//Forbidden or server error.
			Errors = 1;
			ErrorMessage = sResponse;
		}
		else if(iStatusCode == 402){//A specific error message has been returned.
			Errors = -1;
			ErrorMessage = sResponse;
		}
		else{//An unknown error has occurred.
			Errors = 1;
			ErrorMessage = "An unknown error has occurred. " + sResponse;
		}
	}

	//Constructor using HTTP response status error message.
	public ServerReturnData(String sErrorMessage){
		Errors = 1;

		if(sErrorMessage != null){
			ErrorMessage = sErrorMessage;
		}
		else{
			ErrorMessage = "An unknown error has occurred.";
		}

		ServerStatusCode = -1;
		ServerResponse = "";
		NumberOfCookies = 0;
		Cookies = null;
	}

	public int getErrors(){
		return Errors;
	}

	public String getErrorMessage(){
		return ErrorMessage;
	}

	public int getNumberOfCookies(){
		return NumberOfCookies;
	}

	public List<HttpCookie> getCookies(){
		return Cookies;
	}

	public String getServerResponse(){
		return ServerResponse;
	}

	public int getServerStatusCode(){
		return ServerStatusCode;
	}
}
