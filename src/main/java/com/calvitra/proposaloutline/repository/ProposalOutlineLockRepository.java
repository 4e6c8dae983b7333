package com.calvitra.proposaloutline.repository;

public class ProposalOutlineLockRepository {
}
