package com.lannora.businesslogic.base;

public class Image extends XMLObject {
}
