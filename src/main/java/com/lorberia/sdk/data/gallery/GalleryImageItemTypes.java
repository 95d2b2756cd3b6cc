package com.lorberia.sdk.data.gallery;

/**
 * Gallery Data: GalleryImageItemTypes - Enumerated list of the types of media that
 * 										 we currently track
 */
public enum GalleryImageItemTypes { 
									/**
									 * Parcels carry these by name, so renaming a constant breaks
									 * unparcelling.
									 */
									GIT_Unknown,
									GIT_Image, 
									GIT_Movie, 
									GIT_All
}
