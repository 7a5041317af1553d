package com.norsato.core;

public class Constants {

    //Identifies to the core.
    public static final String AppSku = "Norsato";
}
