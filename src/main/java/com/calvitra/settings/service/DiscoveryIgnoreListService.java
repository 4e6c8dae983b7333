package com.calvitra.settings.service;

import com.calvitra.settings.repository.DiscoveryIgnoreListRepository;

import java.sql.SQLException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Lock handling of the discovery ignore lists, for example when a user's session ends. */
@Service
@RequiredArgsConstructor
public class DiscoveryIgnoreListService {

    private final DiscoveryIgnoreListRepository discoveryIgnoreListRepository;

    public void updateAllLocksForUser(boolean lock, String username) throws SQLException {
        discoveryIgnoreListRepository.updateAllLocksForUser(lock, username);
    }
}
