package com.sylerex.bgtweather.service;

import com.sylerex.bgtweather.service.IClientInterface;

interface IServiceInterface {
    void registerCallback(IClientInterface cb);
    void unregiesterCallback(IClientInterface cb);
    void load(String url);
    void cancel(String url);
    void searchLocation(String locationWord);
}
