package com.bratevio.alosa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bratevio.alosa";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "2.2.4";
  public static final String USER = "YOUR_USER";
  public static final String PSWD = "YOUR_PASSWORD";
  public static final String SERVER_URL = "https://api-server.example/index.php/api/";
  public static final String SERVER_URL_SOAP = "https://soap-service.example/Siri/SiriWS.asmx?WSDL";
  public static final boolean PRE = false;
  public static final String MEDIA_TYPE_JSON = "application/json; charset=utf-8";
  public static final String MEDIA_TYPE_FORM = "multipart/form-data";
}
