package com.calvitra.proposaloutline.service;

public class ProposalOutlineService {
}
