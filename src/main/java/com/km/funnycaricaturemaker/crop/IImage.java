package com.km.funnycaricaturemaker.crop;

/**
 * One picture of an IImageList.
 */
public interface IImage {
}
