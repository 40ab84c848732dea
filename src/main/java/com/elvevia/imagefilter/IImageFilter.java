/*
 * One filter step; an implementation may change imageIn's pixels and return it.
 */
package com.elvevia.imagefilter;

public interface IImageFilter {
	Image process(Image imageIn);
}
