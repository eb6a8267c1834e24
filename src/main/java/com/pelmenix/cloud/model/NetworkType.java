package com.pelmenix.cloud.model;

public enum NetworkType {
    Wifi, Mobile, None
}
