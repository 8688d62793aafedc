package com.apptimize;

// Marker parameter of BitmapStore's package constructor
class BitmapStoreAccessTag {
}
