package com.apptimize;

// The Java side of a JSON null.
public class JsonNull {
}
