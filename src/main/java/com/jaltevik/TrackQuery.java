package com.jaltevik;

/**
 * A TR2 route search request (FavoritesListModel.loadDataAsync). Declared here only as far as
 * the model needs it; its endpoints, time and options come with the route search.
 */
public class TrackQuery {
}
