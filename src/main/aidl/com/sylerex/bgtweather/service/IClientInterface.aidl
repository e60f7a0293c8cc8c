package com.sylerex.bgtweather.service;

interface IClientInterface {
    void loadComplete(String url);
    void canceled(String url, int ex_type);
    void onSearchLocationResult(int type, in String[] locations, in String[] codes);
}
