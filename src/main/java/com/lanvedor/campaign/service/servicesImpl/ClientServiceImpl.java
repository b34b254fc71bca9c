/*
 * Manages client records that belong to a business phone. Methods taking a phone number resolve it
 * through BusinessPhoneService and fail with NOT_FOUND when it is unknown; the single-client ones
 * also fail with FORBIDDEN when the client's business phone id differs. The two ensure methods
 * return the client with a given primary phone or create it, and read the row back when a parallel
 * insert wins with a DuplicateKeyException. Block and delete load the client, change a flag or
 * status and go through save, which stamps updatedAt; the counters are single repository calls.
 */
package com.lanvedor.campaign.service.servicesImpl;

import com.lanvedor.campaign.entity.Client;
import com.lanvedor.campaign.exceptions.CustomException;
import com.lanvedor.campaign.repository.ClientRepository;
import com.lanvedor.campaign.service.services.BusinessPhoneService;
import com.lanvedor.campaign.service.services.ClientService;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Slf4j
@RequiredArgsConstructor
@Service
public class ClientServiceImpl implements ClientService {

  private final ClientRepository clientRepository;
  private final BusinessPhoneService businessPhoneService;

  @Override
  public Flux<Client> findAll(Long businessPhoneId) {
    return clientRepository.findAllByBusinessPhoneId(businessPhoneId);
  }

  @Override
  public Flux<Client> findAllForPhone(String phoneNumber) {
    // Lists for the resolved phone's id through findAll, so an unknown number gives an error
    // rather than an empty list.
    return businessPhoneService.findByPhoneNumber(phoneNumber)
        .switchIfEmpty(Mono.error(new CustomException(
            "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
        .flatMapMany(phone -> findAll(phone.getId()));
  }

  @Override
  public Mono<Client> findByIdForPhone(Integer id, String phoneNumber) {
    return businessPhoneService.findByPhoneNumber(phoneNumber)
        .switchIfEmpty(Mono.error(new CustomException(
            "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
        .flatMap(phone -> findById(id)
            .switchIfEmpty(Mono.error(new CustomException(
                "Cliente no encontrado: " + id, HttpStatus.NOT_FOUND)))
            .flatMap(client -> {
              // Ownership check: a client tied to another phone, or to no phone at all, gets
              // FORBIDDEN even though it exists.
              if (!phone.getId().equals(client.getBusinessPhoneId())) {
                return Mono.error(new CustomException(
                    "El cliente no pertenece al número indicado", HttpStatus.FORBIDDEN));
              }
              return Mono.just(client);
            }));
  }

  @Override
  public Mono<Void> deleteForPhone(Integer id, String phoneNumber) {
    return businessPhoneService.findByPhoneNumber(phoneNumber)
        .switchIfEmpty(Mono.error(new CustomException(
            "No se encontró el teléfono: " + phoneNumber, HttpStatus.NOT_FOUND)))
        .flatMap(phone -> findById(id)
            .switchIfEmpty(Mono.error(new CustomException(
                "Cliente no encontrado: " + id, HttpStatus.NOT_FOUND)))
            .flatMap(client -> {
              if (!phone.getId().equals(client.getBusinessPhoneId())) {
                return Mono.error(new CustomException(
                    "El cliente no pertenece al número indicado", HttpStatus.FORBIDDEN));
              }
              // delete loads the client again by id; ownership was already checked on the first
              // load.
              return delete(id);
            }));
  }

  @Override
  public Mono<Client> findById(Integer id) {
    // Absence comes back as an empty Mono; the ForPhone methods turn it into NOT_FOUND.
    return clientRepository.findByIdActive(id);
  }

  @Override
  public Mono<Client> findByIdentification(Long businessPhoneId, String identification) {
    return clientRepository.findByIdentification(businessPhoneId, identification);
  }

  @Override
  public Mono<Client> findByPrimaryPhone(Long businessPhoneId, String primaryPhone) {
    return clientRepository.findByPrimaryPhone(businessPhoneId, primaryPhone);
  }

  @Override
  public Mono<Client> save(Client client) {
    // Every save through here refreshes updatedAt, including those from blockClient and delete.
    client.setUpdatedAt(LocalDateTime.now());
    return clientRepository.save(client);
  }

  @Override
  public Mono<Client> ensureClientExists(Long businessPhoneId, String phone, String nick) {
    // A null or blank phone completes empty without touching the repository.
    if (phone == null || phone.isBlank()) {
      return Mono.empty();
    }

    // Si el cliente ya existe se reutiliza; el nombre se completa con el nick cuando falta
    return clientRepository.findByPrimaryPhone(businessPhoneId, phone)
        .flatMap(existing -> {
          // A non-blank nick replaces the name only when the name is missing, blank or still equal
          // to the phone, which is what creation stores when no nick is given; a real name is kept
          // and nothing is saved.
          if (nick != null && !nick.isBlank()
              && (existing.getFullName() == null || existing.getFullName().isBlank()
                  || existing.getFullName().equals(phone))) {
            existing.setFullName(nick);
            return clientRepository.save(existing);
          }
          return Mono.just(existing);
        })
        .switchIfEmpty(Mono.defer(() -> {
          // Identification takes the phone number too, and the name falls back to the phone when
          // nick is null.
          Client newClient = Client.builder()
              .businessPhoneId(businessPhoneId)
              .primaryPhone(phone)
              .identification(phone)
              .fullName(nick != null ? nick : phone)
              .build();
          // DuplicateKeyException: race condition de llamadas paralelas con el mismo phone.
          return clientRepository.save(newClient)
              .onErrorResume(DuplicateKeyException.class, e -> {
                log.debug("⚡ [CLIENT] Race condition en phone={} — recuperando existente", phone);
                // The unique-key error from a parallel insert is swallowed and the winner's row is
                // read back; if that reread finds nothing, the result is empty.
                return clientRepository.findByPrimaryPhone(businessPhoneId, phone);
              });
        }));
  }

  @Override
  public Mono<Client> ensureClientExistsWithVariables(Long businessPhoneId, String phone,
      Map<String, String> variables) {
    if (phone == null || phone.isBlank()) {
      return Mono.empty();
    }

    // Si el teléfono ya existe se reutiliza el cliente; si no, se crea con las variables recibidas
    return clientRepository.findByPrimaryPhone(businessPhoneId, phone)
        .switchIfEmpty(Mono.defer(() -> {
          // The keys identificacion and nombre fill the new client; a null map or a missing key
          // falls back to the phone. An existing client is returned unchanged, so the variables
          // are ignored in that case.
          String identification = variables != null
              ? variables.getOrDefault("identificacion", phone) : phone;
          String fullName = variables != null
              ? variables.getOrDefault("nombre", phone) : phone;

          Client newClient = Client.builder()
              .businessPhoneId(businessPhoneId)
              .primaryPhone(phone)
              .identification(identification)
              .fullName(fullName)
              .build();

          // DuplicateKeyException: race condition de llamadas paralelas con el mismo phone.
          return clientRepository.save(newClient)
              .onErrorResume(DuplicateKeyException.class, e -> {
                log.debug("⚡ [CLIENT] Race condition en phone={} — recuperando existente", phone);
                return clientRepository.findByPrimaryPhone(businessPhoneId, phone);
              });
        }));
  }

  @Override
  public Mono<Void> incrementResponseStats(Integer clientId) {
    // Counters are delegated without checking that the client exists or is active.
    return clientRepository.incrementResponseCount(clientId);
  }

  @Override
  public Mono<Void> incrementSentCount(Integer clientId) {
    return clientRepository.incrementSentCount(clientId);
  }

  @Override
  public Mono<Void> incrementDeliveredCount(Integer clientId) {
    return clientRepository.incrementDeliveredCount(clientId);
  }

  @Override
  public Mono<Void> incrementReadCount(Integer clientId) {
    return clientRepository.incrementReadCount(clientId);
  }

  @Override
  public Mono<Void> incrementFailedCount(Integer clientId) {
    return clientRepository.incrementFailedCount(clientId);
  }

  @Override
  public Mono<Client> blockClient(Integer clientId) {
    // A client not returned by the active lookup leaves the result empty rather than failing.
    return clientRepository.findByIdActive(clientId)
        .flatMap(client -> {
          client.setIsBlocked(true);
          return save(client);
        });
  }

  @Override
  public Mono<Void> delete(Integer id) {
    // Soft delete through save; an unknown id completes empty with no error, unlike channel
    // deletion.
    return clientRepository.findByIdActive(id)
        .flatMap(client -> {
          client.setStatus("DELETED");
          return save(client);
        })
        .then();
  }
}
