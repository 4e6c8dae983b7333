package com.calvitra.dictionary.service;

import com.calvitra.dictionary.repository.DictionaryTypesRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/** Lock handling of the workspace dictionary types, for example when a user's session ends. */
@Service
@RequiredArgsConstructor
public class DictionaryTypesService {

    private final DictionaryTypesRepository dictionaryTypesRepository;

    public void updateAllLocksForUser(boolean lock, String username) {
        dictionaryTypesRepository.updateAllLocksForUser(lock, username);
    }
}
